/*
 * Handles /changepassword (alias /changepass) for players. The old password must match the stored
 * one, and the new one is checked for length and characters before it is saved.
 */
package me.telvizo.login;

import static me.telvizo.ChatUtil.f;
import static me.telvizo.ChatUtil.login;

import me.telvizo.ChatUtil;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ChangePasswordCommand extends Command {

	public ChangePasswordCommand() {
		super("changepassword", null, new String[] { "changepass" });
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (!(sender instanceof ProxiedPlayer)) {
			sender.sendMessage(ChatUtil.NO_PERMISSION);
		} else if (args.length != 2) {
			sender.sendMessage(ChatUtil.changeM);
		} else {
			if (!args[0].equals(PremiumSQL.getPassword(sender.getName()))) {
				sender.sendMessage(ChatUtil.wrongP);
			} else {
				// A new password equal to the old one reports success without writing anything.
				if (args[1].equals(args[0])) {
					sender.sendMessage(f(login.getText() + "&aYou've changed your password!"));
				} else {
					// Accepts 6 to 32 characters, so a 5-character password fails here and gets
					// the length message.
					if (args[1].length() < 33 && args[1].length() > 5) {
						// Strips every allowed character, so anything left over, such as an
						// accented letter, means the password holds a disallowed character.
						String unexpectedCharacters = args[1].replaceAll("[A-Za-z0-9_@()?]", "");
						if (unexpectedCharacters.equalsIgnoreCase("")) {
							PremiumSQL.setPassword(sender.getName(), args[1]);
							sender.sendMessage(f(login.getText() + "&aYou've changed your password!"));
						} else {
							sender.sendMessage(
									f(login.getText() + "&cPlease remove the unicode characters and try again."));

						}

					} else {
						sender.sendMessage(f(login.getText() + "&cYour password is too long or too short!"));
					}
				}
			}

		}
	}
}
