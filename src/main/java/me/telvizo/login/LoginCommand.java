/*
 * Handles /login (alias /l). A player who has a stored password and is not yet logged in moves
 * from the not-logged list to the logged list on a correct password, or is disconnected on a wrong
 * one.
 */
package me.telvizo.login;

import static me.telvizo.ChatUtil.f;
import static me.telvizo.ChatUtil.loggedIn;
import static me.telvizo.ChatUtil.loginM;
import static me.telvizo.login.LoginSystem.alreadyLogged;

import me.telvizo.ChatUtil;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class LoginCommand extends Command {

	public LoginCommand() {
		super("login", null, new String[] { "l" });
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (!(sender instanceof ProxiedPlayer)) {
			sender.sendMessage(ChatUtil.NO_PERMISSION);
		} else if (args.length != 1) {
			sender.sendMessage(loginM);
		} else {
			if (!PremiumSQL.checkExistPassword(sender.getName())) {
				sender.sendMessage(f("&cYou have to register first!"));
			} else {
				if (alreadyLogged.contains(sender.getName())) {
					sender.sendMessage(f("&aYou are already logged in!"));
				} else {
						if (args[0].equals(PremiumSQL.getPassword(sender.getName()))) {
							LoginSystem.notLogged.remove(sender.getName());

							LoginSystem.alreadyLogged.add(sender.getName());

							// Timeout tasks are keyed by lower-cased name, and cancelling this one
							// stops the 30-second kick that was scheduled when the player joined.
							if (LoginEvents.runnables.containsKey(sender.getName().toLowerCase())) {
									try {
										ProxyServer.getInstance().getScheduler()
												.cancel(LoginEvents.runnables.get(sender.getName().toLowerCase()));
										// When nobody is left waiting to log in, the repeating
										// prompt task is stopped too and its id is reset to 0, so
										// the next unauthenticated join starts it again. An
										// unknown task id makes the scheduler throw
										// IllegalArgumentException, which is ignored.
										if (LoginSystem.notLogged.size() == 0) {
											ProxyServer.getInstance().getScheduler()
													.cancel(LoginEvents.everySecondID);
											LoginEvents.everySecondID = 0;
										}
									} catch (IllegalArgumentException ignored) {
									}
							}
							sender.sendMessage(loggedIn);
						} else {
							ProxiedPlayer p = (ProxiedPlayer) sender;
							p.disconnect(f("&cWrong password!"));
						}

				}
			}

		}
	}
}
