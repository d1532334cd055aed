/*
 * Routes WebSocket request-rate, message-size and connection-count checks to CapacityLimiter, each
 * with a CapacityScene built fresh on every call from resource-bundle titles and WebSocketConfig
 * limits. Rate checks first go through Limiter.checkAndRecord for the "WEBSOCKET" scene and reach
 * CapacityLimiter only when that call throws a KDException.
 */
package kd.bos.capacity.websocket;

import kd.bos.bundle.Resources;
import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.exception.KDException;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.scene.SceneManager;
import kd.bos.msgjet.websocket.WebSocketConfig;

public class WebSocketCapacityLimiterHelper {
	public static final String PROJECT = "bos-limiter";
	private static final boolean THROW_EXCEPTION = false;

	private WebSocketCapacityLimiterHelper() {

	}

	/**
	 * Any KDException from Limiter lands here. The limit is the registered scene's max count, or
	 * 1000 if no scene exists, and limit + 1 is passed as the actual value so it is one past the
	 * limit; with a max of 50 the scene limit is 50 and the actual is 51.
	 */
	public static void requestThrottlingLimit() {
		try {
			Limiter.checkAndRecord("WEBSOCKET");
		} catch (KDException e) {
			long limit = SceneManager.getScene("WEBSOCKET") == null ? 1000L
					: SceneManager.getScene("WEBSOCKET").getMaxCount();
			CapacityLimiter.limit(newRequestThrottlingLimitScene(limit), limit + 1L,
					null);
		}
	}

	/**
	 * actualSize is set against WebSocketConfig.getMaxMessageSize(), in bytes, as the unit label
	 * below shows.
	 */
	public static void maxMessageSizeLimit(long actualSize) {
		CapacityLimiter.limit(newMaxMessageSizeScene(), actualSize, null);
	}

	/**
	 * actualSize is set against WebSocketConfig.getMaxConnections().
	 */
	public static void maxConnectionLimit(long actualSize) {
		CapacityLimiter.limit(newMaxConnectionLimitScene(), actualSize, null);
	}

	private static CapacityScene newRequestThrottlingLimitScene(long limit) {
		return new CapacityScene("WebSocketRequestThrottling",
				Resources.get(PROJECT, "WebSocketRequestThrottling", "Websocket请求限流"), limit, true,
				true, true);
	}

	private static CapacityScene newMaxConnectionLimitScene() {
		return new CapacityScene("WebsocketConnectionSize",
				Resources.get(PROJECT, "WebsocketConnectionSize", "Websocket连接数"),
				WebSocketConfig.getMaxConnections(), false, true, true);
	}

	private static CapacityScene newMaxMessageSizeScene() {
		CapacityScene scene = new CapacityScene("WebsocketMessageSize",
				Resources.get(PROJECT, "WebsocketMessageSize", "Websocket消息大小"),
				WebSocketConfig.getMaxMessageSize(), false, true, true);
		scene.setShowUnit("(bytes)");
		return scene;
	}
}
