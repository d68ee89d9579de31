/*
 * Stand-in for the game's counter server (counter.example), which is not rebuilt here; not part of
 * the app. On one port it serves GET /counts, whose first line is the number of squashes so far,
 * and a WebSocket at /: each message from a player adds one to the count and sends
 * {"id": new count, "key": that message's key} to every connected player.
 * Run: counter.CounterServer [port, default 80] [starting count, default 0]
 */
package counter;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONObject;

public class CounterServer {
	private final AtomicLong count;
	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

	private CounterServer(long start) {
		count = new AtomicLong(start);
	}

	public static Server start(int port, long start) throws Exception {
		CounterServer counter = new CounterServer(start);
		Server server = new Server(port);
		WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server,
				container -> container.addMapping("/", (rq, rs, cb) -> counter.new Player()));
		ws.setHandler(new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) {
				if (!"/counts".equals(Request.getPathInContext(request))) {
					return false;
				}
				response.write(true, StandardCharsets.UTF_8.encode(counter.count.get() + "\n"), callback);
				return true;
			}
		});
		server.setHandler(ws);
		server.start();
		return server;
	}

	@WebSocket
	public class Player {
		@OnWebSocketOpen
		public void open(Session session) {
			sessions.add(session);
		}

		@OnWebSocketClose
		public void close(Session session, int status, String reason) {
			sessions.remove(session);
		}

		@OnWebSocketMessage
		public void message(String text) throws Exception {
			String reply = new JSONObject().put("id", count.incrementAndGet())
					.put("key", new JSONObject(text).getString("key")).toString();
			for (Session session : sessions) {
				session.sendText(reply, org.eclipse.jetty.websocket.api.Callback.NOOP);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Long.parseLong(args[1]) : 0);
	}
}
