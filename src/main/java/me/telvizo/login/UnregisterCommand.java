/*
 * Handles /unregister (alias /unreg) for senders with unregister.use. It deletes the named
 * player's stored password and premium flag and logs the action. It then announces it to online
 * holders of the permission and disconnects the target if they are online.
 */
package me.telvizo.login;

import me.telvizo.Bungee;
import me.telvizo.ChatUtil;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class UnregisterCommand extends Command{

	public UnregisterCommand() {
		super("unregister", null,"unreg");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (!sender.hasPermission("unregister.use")) {
			sender.sendMessage(ChatUtil.NO_PERMISSION);
			return;
		}
		if (args.length != 1) {
			sender.sendMessage(ChatUtil.f("&cUsage: /unregister (Player)"));
			return;
		}
		// Checked here so the sender gets a message, because resetPassword would otherwise return
		// silently.
		if (!PremiumSQL.checkExistPassword(args[0])) {
			sender.sendMessage(ChatUtil.f("&cPlayer can not found in the database!"));
			return;
		}
		PremiumSQL.resetPassword(args[0]);
		Bungee.getBungee().getLogger().info(sender.getName() + " has been unregistered " + args[0]);
		for (ProxiedPlayer ps : ProxyServer.getInstance().getPlayers()) {
			if (ps.hasPermission("unregister.use")) {
				ps.sendMessage(ChatUtil.f("&6" + args[0] + " &fhas been unregistered by &6" + sender.getName() + "&f!"));
			}
		}
		// Kicking ends the online target's current session, so they must rejoin without a stored
		// password.
		ProxiedPlayer p = ProxyServer.getInstance().getPlayer(args[0]);
		if (p != null) {
			p.disconnect(ChatUtil.f("&cYou've been unregistered by a admin please reconnect!"));
		}
	}

}
