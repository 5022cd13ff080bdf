/*
 * Tracks which players still have to authenticate and holds them back until they do. Before login,
 * names flagged premium are switched to online mode. After login, online-mode players go straight
 * to the logged list, while others join the not-logged list, get a 30-second timeout kick and
 * start the shared prompt task if it is not running. Waiting players cannot switch servers, and
 * their chat is cancelled except for login and register commands. everySecondID holds the prompt
 * task id, with 0 meaning none is running.
 */
package me.telvizo.login;

import static me.telvizo.ChatUtil.f;
import static me.telvizo.login.LoginSystem.alreadyLogged;
import static me.telvizo.login.LoginSystem.notLogged;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.telvizo.Bungee;
import me.telvizo.ChatUtil;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class LoginEvents implements Listener {

	/**
	 * Maps a lower-cased player name to the scheduler id of that player's login-timeout task, and
	 * the task removes its own entry when it runs.
	 */
	public static Map<String, Integer> runnables;
	public static int everySecondID;

	public LoginEvents() {
		runnables = new ConcurrentHashMap<String, Integer>();
		everySecondID = 0;
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onQuit(PlayerDisconnectEvent e) {
		ProxiedPlayer p = e.getPlayer();
		if (alreadyLogged.contains(p.getName()))
			alreadyLogged.remove(p.getName());
		if (notLogged.contains(p.getName()))
			notLogged.remove(p.getName());
		// A pending timeout task is cancelled, and once nobody is waiting the prompt task is
		// stopped as well. An id the scheduler no longer knows raises IllegalArgumentException,
		// which is ignored.
		if (runnables.containsKey(p.getName().toLowerCase()))
			try {
				ProxyServer.getInstance().getScheduler().cancel(runnables.get(p.getName().toLowerCase()));
				if (notLogged.size() == 0) {
					ProxyServer.getInstance().getScheduler().cancel(everySecondID);
					everySecondID = 0;
				}
			} catch (IllegalArgumentException ignored) {
			}
	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onLogin(final PostLoginEvent e) {
		// Runs off the event thread, and a leftover entry in the logged list is removed first so
		// it cannot let an offline-mode join skip login.
		Bungee.getBungee().getProxy().getScheduler().runAsync(Bungee.getBungee(), () -> {
			final ProxiedPlayer p = e.getPlayer();
			if (alreadyLogged.contains(p.getName())) {
				alreadyLogged.remove(p.getName());
			}
			if (p.getPendingConnection().isOnlineMode()) {
				alreadyLogged.add(p.getName());
			} else if (!LoginSystem.notLogged.contains(p.getName())) {
				LoginSystem.notLogged.add(p.getName());
				if (everySecondID == 0) {
					everySecond();
				}
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						runnables.remove(p.getName().toLowerCase());
						if (LoginSystem.notLogged.contains(p.getName())
								&& !LoginSystem.alreadyLogged.contains(p.getName())) {
							p.disconnect(f("Login timeout"));
						}
					}
				};
				runnables.put(p.getName().toLowerCase(), Bungee.getBungee().getProxy().getScheduler()
						.schedule(Bungee.getBungee(), runnable, 30, TimeUnit.SECONDS).getId());
			}
		});
	}

	@EventHandler
	public void onConnect(ServerConnectEvent e) {
		// The first connection made on joining the proxy is let through, and only later server
		// switches are blocked for waiting players.
		if (e.isCancelled())
			return;
		if (e.getReason() == ServerConnectEvent.Reason.JOIN_PROXY)
			return;
		ProxiedPlayer p = e.getPlayer();
		if (LoginSystem.notLogged.contains(p.getName()) && !LoginSystem.alreadyLogged.contains(p.getName())) {
			e.setCancelled(true);
		}
	}

	@EventHandler
	public void onChat(ChatEvent e) {
		if (!(e.getSender() instanceof ProxiedPlayer)) {
			return;
		} else {
			ProxiedPlayer p = (ProxiedPlayer) e.getSender();
				// The prefixes include a trailing space, so a bare "/login" with no argument is
				// still cancelled for a waiting player.
				if (((e.isCommand())
						&& ((e.getMessage().toLowerCase().startsWith("/login "))
						|| (e.getMessage().toLowerCase().startsWith("/register "))
						|| (e.getMessage().toLowerCase().startsWith("/l "))
						|| (e.getMessage().toLowerCase().startsWith("/reg "))))) {
					return;
				}
				if (alreadyLogged.contains(p.getName()))
					return;
				if (LoginSystem.notLogged.contains(p.getName())) {
					e.setCancelled(true);
				}
			}
	}

	@EventHandler
	public void premiumApply(PreLoginEvent e) {
		if (e.isCancelled())
			return;
		if (e.getConnection() == null)
			return;
		if (PremiumSQL.isPremium(e.getConnection().getName())) {
			e.getConnection().setOnlineMode(true);
		}

	}

	public static void everySecond() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (String playerName : LoginSystem.notLogged) {
					ProxiedPlayer p = Bungee.getBungee().getProxy().getPlayer(playerName);
					if (p != null)
						if (!PremiumSQL.checkExistPassword(playerName)) {
							p.sendMessage(ChatUtil.registerM);
						} else {
							p.sendMessage(ChatUtil.loginM);
						}
				}
			}
		};
		// Starts after 1 second and repeats every 3 seconds, sending each waiting player the
		// register prompt if no password is stored for them, otherwise the login prompt.
		everySecondID = Bungee.getBungee().getProxy().getScheduler()
				.schedule(Bungee.getBungee(), runnable, 1, 3, TimeUnit.SECONDS).getId();
	}
}
