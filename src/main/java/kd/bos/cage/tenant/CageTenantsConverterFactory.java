/*
 * Lazily finds an ICageTenantsConverter through ServiceLoader and caches it. With several
 * providers the last one iterated wins; with none it returns null and searches again on the next
 * call.
 */
package kd.bos.cage.tenant;

import java.util.ServiceLoader;

public class CageTenantsConverterFactory {
    private static ICageTenantsConverter converter;

    private CageTenantsConverterFactory() {
    }

    public static ICageTenantsConverter getConverter() {
        if (converter == null) {
            ServiceLoader<ICageTenantsConverter> converters = ServiceLoader.load(ICageTenantsConverter.class);
            converters.forEach(t ->converter = t);
        }
        return converter;
    }

}
