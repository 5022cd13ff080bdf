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

	public static Bungee getBungee() {
		try {
			MySQL.close();
		} catch (Exception e) {
		}
		return bungee;
	}
}
