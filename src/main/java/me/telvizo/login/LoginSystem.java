/*
 * Starts the login system: it loads config.yml, copying the bundled default when the data folder
 * has none, copies the connection settings onto the MySQL class and connects. Only when the
 * connection succeeds are PremiumSQL's password map and premium list reset, the table created and
 * loaded in the background, the listener and seven commands registered, and the prompt task
 * started; otherwise nothing is registered. notLogged and alreadyLogged are the shared name lists
 * that the listener and commands read and change.
 */
package me.telvizo.login;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.telvizo.Bungee;
import me.telvizo.MySQL;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class LoginSystem {

	/**
	 * Copy-on-write lists let the repeating prompt task iterate while event and command threads
	 * add or remove names.
	 */
	public static List<String> notLogged = new CopyOnWriteArrayList<String>();
	public static List<String> alreadyLogged = new CopyOnWriteArrayList<String>();

	public LoginSystem(Plugin plugin) {
		System.out.println(" ");
		System.out.println("--+-----------+-- BungeeAuth --+-----------+--");
		System.out.println(" ");
		Configuration config = loadConfig();
		System.out.println("Loading config file");
		// A null config means loading threw and its stack trace was printed, so nothing is
		// started.
		if (config != null) {
			System.out.println("Loaded config file!");
			System.out.println("Loading config!");
			MySQL.HOST = config.getString("Host");
			MySQL.PORT = config.getInt("Port");
			MySQL.PASSWORD = config.getString("Password");
			MySQL.USER = config.getString("User");
			MySQL.DATABASE = config.getString("Database");
			System.out.println("Loaded config!");
			System.out.println("Connecting to MySQL!");
			MySQL.connect();
			if (MySQL.isConnected()) {
				System.out.println("Connecting to MySQL!");
				System.out.println("Loading tables!");
				PremiumSQL.passwords = Collections.synchronizedMap(new HashMap<>());
				PremiumSQL.premiumPlayers = new CopyOnWriteArrayList<>();
				this.createTables();
				PluginManager pm = plugin.getProxy().getPluginManager();
				System.out.println("Loading data!");
				System.out.println("Loading plugin!");
				pm.registerListener(plugin, new LoginEvents());
				pm.registerCommand(plugin, new RegisterCommand());
				pm.registerCommand(plugin, new UnregisterCommand());
				pm.registerCommand(plugin, new LoginCommand());
				pm.registerCommand(plugin, new PremiumCommand());
				pm.registerCommand(plugin, new CrackedCommand());
				pm.registerCommand(plugin, new ForcePasswordCommand());
				pm.registerCommand(plugin, new ChangePasswordCommand());
				alreadyLogged = new CopyOnWriteArrayList<>();
				notLogged = new CopyOnWriteArrayList<>();
				// Starting the prompt task here puts its id in everySecondID, which keeps the
				// first unauthenticated join from starting a second one.
				LoginEvents.everySecond();
			} else {
				System.out.println("Failed to connect to MySQL!");
				System.out.println("Make sure the values are right!");
			}
		}
		System.out.println(" ");
		System.out.println("--+-----------+-- BungeeAuth --+-----------+--");
		System.out.println(" ");

	}

	/**
	 * Returns the parsed config.yml, or null when any step throws. On first run the default
	 * resource is copied out with Guava's ByteStreams before loading.
	 */
	public Configuration loadConfig() {
		File file = null;
		Configuration config = null;
		try {
			if (!Bungee.getBungee().getDataFolder().exists()) {
				Bungee.getBungee().getDataFolder().mkdir();
			}
			file = new File(Bungee.getBungee().getDataFolder(), "config.yml");

			if (!file.exists()) {
				try (InputStream is = Bungee.getBungee().getResourceAsStream("config.yml");
						OutputStream os = new FileOutputStream(file)) {
					ByteStreams.copy(is, os);
				}
				file.createNewFile();
				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
			} else {
				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return config;
	}

	public void createTables() {
		// Runs on a scheduler thread, so the table may not exist yet when the constructor returns,
		// and data is loaded only after the CREATE statement succeeds.
		Bungee.getBungee().getProxy().getScheduler().runAsync(Bungee.getBungee(), () -> {
			try (Statement createtables = MySQL.con.createStatement()) {
				String table = "CREATE TABLE IF NOT EXISTS `LOGINPASSWORD`" + " ( `NAME` VARCHAR(17) NOT NULL ,"
						+ " `PASSWORD` VARCHAR(33) , `PREMIUM` VARCHAR(10) NOT NULL )";
				createtables.execute(table);
				PremiumSQL.loadData();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		});
	}

}
