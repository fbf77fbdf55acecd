package kd.bos.mc.core.starter;

/**
 * @apiNote 基线启动处理
 */
public interface MCStarter {

    void start();

}
