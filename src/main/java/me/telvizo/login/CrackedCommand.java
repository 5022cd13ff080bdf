/*
 * Turns premium mode off. With no arguments a player clears their own flag and is kicked. With one
 * argument, a holder of system.admin clears another name's flag, announces it to the other admins
 * and kicks that player if they are online.
 */
package me.telvizo.login;

import static me.telvizo.ChatUtil.f;

import me.telvizo.ChatUtil;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class CrackedCommand extends Command {

	public CrackedCommand() {
		super("cracked", null, new String[] { "crack" });
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		// A player with no arguments always takes the self-service branch, while a console sender
		// with no arguments falls through to the permission check.
		if (args.length == 0 && sender instanceof ProxiedPlayer) {
			ProxiedPlayer p = (ProxiedPlayer) sender;
			if (!PremiumSQL.isPremium(p.getName())) {
				p.sendMessage(f("&cYou "));
				return;
			} else {
                PremiumSQL.setPremium(p.getName(), false);
				p.disconnect(f("&cYou are no longer premium user!"));
			}
		} else if (!sender.hasPermission("system.admin")) {
			sender.sendMessage(ChatUtil.NO_PERMISSION);
		} else {
			if (args.length == 1) {
				if (!PremiumSQL.isPremium(args[0])) {
					sender.sendMessage(f("&c" + args[0] + " is not in the premium list."));
					return;
				}
				PremiumSQL.setPremium(args[0], false);
				// The notice goes to every online player holding system.admin, including the
				// sender when they are one of them.
				for (ProxiedPlayer ps : ProxyServer.getInstance().getPlayers()) {
					if (ps.hasPermission("system.admin")) {
						ps.sendMessage(f("&6" + args[0] + " &fhas been removed &6" + sender.getName() + "&f from the premium list!"));
					}
				}
				ProxiedPlayer p = ProxyServer.getInstance().getPlayer(args[0]);
				if (p != null) {
					p.disconnect(f("&cYou are no longer premium user!"));
				}
			} else {
				sender.sendMessage(f("&cUsage: /cracked (Player)"));
			}
		}

	}
}
