package app.camera.stream;

/**
 * 会话客户端基类。StreamClient 是唯一的实现，共用成员都在 StreamClient 中。
 */
public abstract class BaseClient {
}
