/*
 * Lets holders of forcepassword.use set any player's stored password. Once the usage, sameness,
 * length and character checks pass, the password is saved, other holders are told, and the target
 * is kicked so they must reconnect and log in with it.
 */
package me.telvizo.login;

import static me.telvizo.ChatUtil.f;

import me.telvizo.ChatUtil;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ForcePasswordCommand extends Command {

	public ForcePasswordCommand() {
		super("forcepassword", null, new String[] { "forcepass" });
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (!sender.hasPermission("forcepassword.use")) {
			sender.sendMessage(ChatUtil.NO_PERMISSION);
		} else if (args.length != 2) {
			sender.sendMessage(f("&cUsage: /forcepass <player> <password>"));
		} else if (PremiumSQL.getPassword(args[0]).equals(args[1])) {
			sender.sendMessage(f("&cThe password you have put is not new. This is the player's password!"));
		} else {
			// Valid lengths are 6 to 32, so a 32-character password passes and a 33-character one
			// does not.
			if (args[1].length() < 33 && args[1].length() > 5) {
				String unexpectedCharacters = args[1].replaceAll("[A-Za-z0-9_@()?]", "");
				// Player names may contain only letters, digits and underscore, and the name is
				// checked before the password characters, so an invalid name is reported first.
				String unexpectedNameCharacters = args[0].replaceAll("[A-Za-z0-9_]","");
				if (!unexpectedNameCharacters.equalsIgnoreCase("")) {
					sender.sendMessage(f("&cThis is not a valid player name."));
					return;
				}
				if (!unexpectedCharacters.equalsIgnoreCase("")) {
					sender.sendMessage(f("&cUnExcepted characters: " + unexpectedCharacters));
					sender.sendMessage(f("&cPlease remove  un excepted characters and try again"));
					return;
				}
				PremiumSQL.setPassword(args[0], args[1]);
				for (ProxiedPlayer ps : ProxyServer.getInstance().getPlayers()) {
					if (ps.hasPermission("forcepassword.use")) {
						ps.sendMessage(
								f("&6" + args[0] + " &f's password has been changed by &6" + sender.getName() + "&f!"));
					}
				}
				ProxiedPlayer p = ProxyServer.getInstance().getPlayer(args[0]);
				if (p != null) {
					p.disconnect(f(
							"\n &fYou have been kicked \n &fYour password has been changed by an operator \n &a&nPlease reconnect!"));
				}
			} else {
				sender.sendMessage(f("&cThe password length must be more than 6 and smaller than 32 characters!"));
			}
		}
	}

}
