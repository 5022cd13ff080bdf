/*
 * Handles /register (alias /reg) for a connected player who has no stored password and is not yet
 * logged in. It checks that the two typed passwords match and pass the length and character rules,
 * then saves the password through PremiumSQL. It also marks the player logged in and cancels their
 * pending login task.
 */
package me.telvizo.login;

import me.telvizo.ChatUtil;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class RegisterCommand extends Command {

	public RegisterCommand() {
		super("register", null, "reg");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (!(sender instanceof ProxiedPlayer)) {
			sender.sendMessage(ChatUtil.f("&cThis command can used by players only!"));
			return;
		}
		if (args.length != 2) {
			sender.sendMessage(ChatUtil.registerM);
			return;
		}
		if (PremiumSQL.checkExistPassword(sender.getName())) {
			sender.sendMessage(ChatUtil.f("&cYou are already registered!"));
			return;
		}
		if (LoginSystem.alreadyLogged.contains(sender.getName())) {
			sender.sendMessage(ChatUtil.f("&cYou are already logged in!"));
			return;
		}
		if (!args[0].equals(args[1])) {
			sender.sendMessage(ChatUtil.f("&cYour passwords is not the same!"));
			return;
		}
		// Accepts 6 to 32 characters: a 5-character password fails length > 5, and a 33-character
		// one fails length < 33.
		if (!(args[0].length() < 33 && args[0].length() > 5)) {
			sender.sendMessage(ChatUtil.f("&cThe password length must be more than 6 and smaller than 32 characters!"));
			return;
		}
		// strip allowed characters; whatever remains is not permitted
		String unexpectedCharacters = args[0].replaceAll("[A-Za-z0-9_@()?]","");
		// For example, "pass#word!" leaves "#!", which is shown to the player.
		if (!unexpectedCharacters.equalsIgnoreCase("")) {
			sender.sendMessage(ChatUtil.f("&cUnExcepted characters: " + unexpectedCharacters));
			sender.sendMessage(ChatUtil.f("&cPlease remove  un excepted characters and try again"));
			return;
		}
		// Removing the player from notLogged first lets the size check below see them gone, so
		// when they were the only waiting player the shared every-second task is stopped.
		LoginSystem.notLogged.remove(sender.getName());
		PremiumSQL.setPassword(sender.getName(), args[0]);
		LoginSystem.alreadyLogged.add(sender.getName());
		if (LoginEvents.runnables.containsKey(sender.getName().toLowerCase())) {
			try {	
				ProxyServer.getInstance().getScheduler().cancel(LoginEvents.runnables.get(sender.getName().toLowerCase()));
				if (LoginSystem.notLogged.size() == 0) {
					ProxyServer.getInstance().getScheduler().cancel(LoginEvents.everySecondID);
					LoginEvents.everySecondID = 0;
				}
			}catch (IllegalArgumentException e) {}
		}
		sender.sendMessage(ChatUtil.loggedIn);
	}

}
