package kd.bos.cage.funswitch;

/**
 * Found via ServiceLoader; may receive the same status more than once in a row.
 */
public interface ICageSwitchStatusListener {

    /**
     * 监听容器开启/关闭开关状态。
     * @param switchStatus 开关状态，ON 或 OFF
     */
    void notify(String switchStatus);
}
