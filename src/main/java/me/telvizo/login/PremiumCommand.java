/*
 * Turns premium mode on. With no arguments a player flags their own name and is kicked. With one
 * argument, a holder of premium.use flags another name, tells the other holders, logs it and kicks
 * that player if they are online. Flagged names are switched to online mode at their next
 * pre-login, so they reconnect already authenticated by the proxy.
 */
package me.telvizo.login;

import static me.telvizo.ChatUtil.f;

import me.telvizo.Bungee;
import me.telvizo.ChatUtil;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class PremiumCommand extends Command {

	public PremiumCommand() {
		super("premium", null, new String[] { "prem" });
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		// A console sender with no arguments falls through to the permission check and, if
		// allowed, gets the usage message.
		if ((args.length == 0) && (sender instanceof ProxiedPlayer)) {
			ProxiedPlayer p = (ProxiedPlayer) sender;
			if (PremiumSQL.isPremium(p.getName())) {
				p.sendMessage(f("&cYou are already a premium user."));
				return;
			} else {
				p.disconnect(f("&aYou've activated &6Premium Mode&a!"));
				PremiumSQL.setPremium(p.getName(), true);
			}
		} else if (!sender.hasPermission("premium.use")) {
			sender.sendMessage(ChatUtil.NO_PERMISSION);
		} else {
			if (args.length == 1) {
				// A name that is already flagged is refused before any announcement, log entry or
				// kick.
				if (PremiumSQL.isPremium(args[0])) {
					sender.sendMessage(f("&c" + args[0] + " has already added to the premium list."));
					return;
				}
				PremiumSQL.setPremium(args[0], true);
				for (ProxiedPlayer ps : ProxyServer.getInstance().getPlayers()) {
					if (ps.hasPermission("premium.use")) {
						ps.sendMessage(f("&6" + args[0] + " &fhas been added to the premium list by &6"
								+ sender.getName() + "&f!"));
					}
				}
				Bungee.getBungee().getLogger().info(sender.getName() + " has been added " + args[0]
						+ " to the premium list.");

				ProxiedPlayer p = ProxyServer.getInstance().getPlayer(args[0]);
				if (p != null) {
					p.disconnect(f(
							"\n &fYou have been kicked \n &fYour premium mode has been enabled \n &a&nPlease reconnect!"));
				}
			} else {
				sender.sendMessage(f("&cUsage: /premium <player<"));
			}
		}

	}

}
