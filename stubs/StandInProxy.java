// A stand-in for the BungeeCord proxy, which no registry serves: it does the proxy's part for this plug-in and no more.
// It loads the jars in plugins/ through the API's own PluginManager, runs their tasks, and plays the console and
// players from lines typed on standard input (see README.md). It has no network and no Minecraft servers, and
// Mojang's sign-in is not performed: a connection's online-mode flag is only honoured.

import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	private static final Pattern CHAT = Pattern.compile("(\\w+): (.*)");

	private final Logger logger = Logger.getLogger("Proxy");
	private final PluginManager pluginManager = new PluginManager(this);
	private final Scheduler scheduler = new Scheduler();
	private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
	private final CommandSender console = stand(CommandSender.class, new Stand("CONSOLE", null));

	public static void main(String[] args) throws IOException {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		StandInProxy proxy = new StandInProxy();
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("end");) {
			proxy.type(line.trim());
		}
		for (Plugin plugin : proxy.pluginManager.getPlugins()) {
			plugin.onDisable();
		}
		System.exit(0);
	}

	private void type(String line) {
		String[] word = line.split(" ", 3);
		Matcher chat = CHAT.matcher(line);
		if (word[0].equals("join") && word.length == 2) {
			join(word[1]);
		} else if (word[0].matches("switch|perm|quit") || chat.matches()) {
			ProxiedPlayer p = getPlayer(chat.matches() ? chat.group(1) : word.length > 1 ? word[1] : "");
			if (p == null) {
				System.out.println("No such player online");
			} else if (chat.matches()) {
				chat(p, chat.group(2));
			} else if (word[0].equals("quit")) {
				leave(p);
			} else if (word.length < 3) {
				System.out.println("Usage: switch NAME SERVER, perm NAME NODE");
			} else if (word[0].equals("switch")) {
				connect(p, server(word[2]), ServerConnectEvent.Reason.COMMAND);
			} else {
				((Stand) Proxy.getInvocationHandler(p)).permissions.add(word[2]);
			}
		} else if (!line.isEmpty() && !pluginManager.dispatchCommand(console, line)) {
			System.out.println("Unknown command: " + line);
		}
	}

	private void join(String name) {
		Stand stand = new Stand(name, new HashSet<>());
		stand.connection = stand(PendingConnection.class, stand);
		ProxiedPlayer p = stand(ProxiedPlayer.class, stand);
		pluginManager.callEvent(new PreLoginEvent(stand.connection, (pre, error) -> {
			System.out.println(name + " joins in " + (stand.onlineMode ? "online" : "offline") + " mode");
			players.put(name.toLowerCase(Locale.ROOT), p);
			pluginManager.callEvent(new PostLoginEvent(p, server("lobby"),
					(post, e) -> connect(p, post.getTarget(), ServerConnectEvent.Reason.JOIN_PROXY)));
		}));
	}

	private void connect(ProxiedPlayer p, ServerInfo target, ServerConnectEvent.Reason reason) {
		ServerConnectEvent e = pluginManager.callEvent(new ServerConnectEvent(p, target, reason, null));
		System.out.println(p.getName() + (e.isCancelled() ? " may not connect to " : " connects to ") + e.getTarget());
	}

	private ServerInfo server(String name) {
		return stand(ServerInfo.class, new Stand(name, null));
	}

	private void chat(ProxiedPlayer p, String text) {
		if (pluginManager.callEvent(new ChatEvent(p, null, text)).isCancelled()) {
			System.out.println(p.getName() + "'s message is cancelled: " + text);
		} else if (!text.startsWith("/")) {
			System.out.println("<" + p.getName() + "> " + text);
		} else if (!pluginManager.dispatchCommand(p, text.substring(1))) {
			System.out.println(text + " goes on to " + p.getName() + "'s server");
		}
	}

	private void leave(ProxiedPlayer p) {
		if (players.remove(p.getName().toLowerCase(Locale.ROOT), p)) {
			pluginManager.callEvent(new PlayerDisconnectEvent(p));
			System.out.println(p.getName() + " left the proxy");
		}
	}

	private static <T> T stand(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	private static String text(Object message) {
		return ChatColor.stripColor(message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : String.valueOf(message));
	}

	/** A player, its connection, the console or a server: the members that are called, and no others. */
	private class Stand implements InvocationHandler {

		final String name;
		final Set<String> permissions; // null: every permission
		PendingConnection connection;
		boolean onlineMode;

		Stand(String name, Set<String> permissions) {
			this.name = name;
			this.permissions = permissions;
		}

		@Override
		public Object invoke(Object self, Method method, Object[] args) {
			switch (method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "equals":
				return self == args[0];
			case "hashCode":
				return System.identityHashCode(self);
			case "hasPermission":
				return permissions == null || permissions.contains(args[0]);
			case "getPendingConnection":
				return connection;
			case "isOnlineMode":
				return onlineMode;
			case "setOnlineMode":
				onlineMode = (Boolean) args[0];
				return null;
			case "sendMessage":
				System.out.println((permissions == null ? "" : "[" + name + "] ") + text(args[args.length - 1]));
				return null;
			case "disconnect":
				System.out.println("[" + name + " kicked] " + text(args[0]));
				leave((ProxiedPlayer) self);
				return null;
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		}
	}

	private class Scheduler implements TaskScheduler {

		private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
		private final AtomicInteger ids = new AtomicInteger();
		private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

		@Override
		public void cancel(int id) {
			Task task = tasks.remove(id);
			Preconditions.checkArgument(task != null, "No task with id %s", id);
			task.future.cancel(false);
		}

		@Override
		public void cancel(ScheduledTask task) {
			cancel(task.getId());
		}

		@Override
		public int cancel(Plugin plugin) {
			// Here this always throws; BungeeCord's scheduler cancels every task the plug-in owns
			// and returns how many it cancelled.
			throw new UnsupportedOperationException();
		}

		@Override
		public ScheduledTask runAsync(Plugin owner, Runnable task) {
			return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
		}

		@Override
		public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
			return schedule(owner, task, delay, 0, unit);
		}

		@Override
		public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
			Task scheduled = new Task(ids.incrementAndGet(), owner, task, period > 0);
			tasks.put(scheduled.id, scheduled);
			scheduled.future = period > 0 ? executor.scheduleAtFixedRate(scheduled, delay, period, unit)
					: executor.schedule(scheduled, delay, unit);
			return scheduled;
		}

		@Override
		public Unsafe unsafe() {
			throw new UnsupportedOperationException();
		}
	}

	private class Task implements ScheduledTask, Runnable {

		final int id;
		final Plugin owner;
		final Runnable task;
		final boolean repeats;
		volatile Future<?> future;

		Task(int id, Plugin owner, Runnable task, boolean repeats) {
			this.id = id;
			this.owner = owner;
			this.task = task;
			this.repeats = repeats;
		}

		@Override
		public void run() {
			try {
				task.run();
			} catch (Throwable t) {
				logger.log(Level.WARNING, "Task " + id + " of " + owner.getDescription().getName() + " threw an exception", t);
			}
			if (!repeats) {
				scheduler.tasks.remove(id);
			}
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public Plugin getOwner() {
			return owner;
		}

		@Override
		public Runnable getTask() {
			return task;
		}

		@Override
		public void cancel() {
			scheduler.cancel(id);
		}
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return Collections.unmodifiableCollection(players.values());
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return new File("plugins");
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		return Collections.emptySet();
	}

	@Override
	public ProxyConfig getConfig() {
		// PluginManager.dispatchCommand asks whether commands are logged; as in the proxy's default config, they are not
		return stand(ProxyConfig.class, (self, method, args) -> {
			if (method.getName().equals("isLogCommands")) {
				return false;
			}
			throw new UnsupportedOperationException(method.getName());
		});
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTranslation(String name, Object... args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		// This always throws; BungeeCord returns the online player with that UUID, or null.
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop() {
		// This always throws; BungeeCord shuts the proxy down.
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop(String reason) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getChannels() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getGameVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getProtocolVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getOnlineCount() {
		// This always throws; BungeeCord returns the number of connected players.
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(String message) {
		// This always throws; BungeeCord sends the message to every connected player.
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent... message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String match) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Title createTitle() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Unsafe unsafe() {
		throw new UnsupportedOperationException();
	}
}
