package kd.bos.cage.tenant;

import java.util.ServiceLoader;

public class CageTenantsConverterFactory {
    private static ICageTenantsConverter translator;

    private CageTenantsConverterFactory() {
    }

    /**
     * Loaded lazily. If several providers exist, the last one found wins. The result is null when
     * none is found.
     */
    public static ICageTenantsConverter getCovertor() {
        if (translator == null) {
            ServiceLoader<ICageTenantsConverter> iCageTenantsTranslator = ServiceLoader.load(ICageTenantsConverter.class);
            iCageTenantsTranslator.forEach(t ->translator = t);
        }
        return translator;
    }

}
