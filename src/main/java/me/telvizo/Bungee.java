/*
 * Plugin entry point: enabling stores the instance for static access and builds the login system,
 * and disabling closes the database connection.
 */
package me.telvizo;

import me.telvizo.login.LoginSystem;

import net.md_5.bungee.api.plugin.Plugin;

public class Bungee extends Plugin {

	private static Bungee bungee;

	@Override
	public void onEnable() {
		bungee = this;
		new LoginSystem(this);
	}

	@Override
	public void onDisable() {
		try {
			MySQL.close();
		} catch (Exception e) {
		}
	}

	public static Bungee getBungee() {
		return bungee;
	}
}
