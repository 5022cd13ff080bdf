/*
 * Builds the shared chat messages once, at class load, by turning '&' colour codes into real
 * colour codes, and every prompt reuses the already-translated text of the login prefix.
 */
package me.telvizo;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;

public class ChatUtil {

	public static TextComponent login = f("&8┃ &2&lL&a&lO&2&lG&a&lI&2&lN &8┃ ");
	/**
	 * login.getText() is already translated, so translating the joined string again leaves the
	 * prefix codes as they are and only converts the new '&' codes.
	 */
	public static TextComponent loginM = f(login.getText() + "&a/login <password>");
	public static TextComponent registerM = f(login.getText() + "&a/register <password> <password>");
	public static TextComponent changeM = f(login.getText() + "&a/changepassword <old-password> <new-password>");
	public static TextComponent wrongP = f(login.getText() + "&cYou've written wrong password please try again!");
	public static TextComponent loggedIn = f(login.getText() + "&cYou've successfully logged in!");
	public static TextComponent NO_PERMISSION = f(
			"&cI'm sorry, but you do not have permission to perform this command. "
					+ "Please contact the server administrators if you believe that this is in error.");

	public static TextComponent f(String s) {
		return new TextComponent(ChatColor.translateAlternateColorCodes('&', s));
	}
}
