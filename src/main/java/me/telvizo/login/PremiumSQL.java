/*
 * Keeps an in-memory copy of the LOGINPASSWORD table (player name, password and a premium flag)
 * and mirrors each change into the database. loadData fills the list and map from every row on a
 * proxy async task. The other methods read or change the in-memory copy at once on the calling
 * thread, then queue an async INSERT, UPDATE or DELETE, so lookups see a change before the
 * database does. Lookups and writes lowercase the player name, while loadData keeps names exactly
 * as read from the NAME column.
 */
package me.telvizo.login;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import me.telvizo.Bungee;
import me.telvizo.MySQL;

public class PremiumSQL {
	
	/**
	 * Neither collection is created here; both must be assigned before any method runs, or every
	 * call fails with NullPointerException.
	 */
	public static List<String> premiumPlayers;
	public static Map<String, String> passwords;
	public static String table = "MISC_AUTH";
	
	public static void loadData() {
		Bungee.getBungee().getProxy().getScheduler().runAsync(Bungee.getBungee(), ()->{
			try(PreparedStatement stm =  MySQL.getConnection().prepareStatement("SELECT * FROM LOGINPASSWORD")){
				try(ResultSet res = stm.executeQuery()){
					while (res.next()) {
						String playerName = res.getString("NAME");
						if (playerName != null) {
							// PREMIUM is stored as text, and only a case-insensitive "true" puts
							// the player in the premium list; "false" or any other text leaves
							// them out.
							if (res.getString("PREMIUM").equalsIgnoreCase("true")) {
								premiumPlayers.add(playerName);
							}
							// Every named row gets a password entry, premium or not, so
							// checkExistPassword is true for all loaded players.
							passwords.put(playerName, res.getString("PASSWORD"));
						}
					}
				}
			}catch (SQLException e) {e.printStackTrace();}
		});
	}
	
	public static Boolean checkExistPassword(String playerName) {
		return passwords.containsKey(playerName.toLowerCase());
	}
	
	public static void resetPassword(String playerName) {
		if (!checkExistPassword(playerName)) {
			return;
		}
		passwords.remove(playerName.toLowerCase());
		premiumPlayers.remove(playerName.toLowerCase());
		Bungee.getBungee().getProxy().getScheduler().runAsync(Bungee.getBungee(), ()->{
			try(PreparedStatement stm = MySQL.con.prepareStatement("DELETE FROM LOGINPASSWORD WHERE NAME=?")) {
				stm.setString(1, playerName.toLowerCase());
				stm.executeUpdate();
			}catch (SQLException e) {e.printStackTrace();}
		});
	}
	
	public static String getPassword(String playerName) {
		if (!passwords.containsKey(playerName.toLowerCase())) {
			// An unknown name yields the four-letter string "null", not a Java null.
			return "null";
		}
		return passwords.get(playerName.toLowerCase());
	}
	
	public static Boolean isPremium(String playerName) {
		return premiumPlayers.contains(playerName.toLowerCase());	
	}
	
	public static void setPassword(String playerName, String password) {
		// Whether an entry exists decides the statement: a new player gets an INSERT with PREMIUM
		// "false", and a known one gets an UPDATE of PASSWORD only, which leaves the premium flag
		// as it was.
		if (!checkExistPassword(playerName)) {
			passwords.put(playerName.toLowerCase(), password);
			Bungee.getBungee().getProxy().getScheduler().runAsync(Bungee.getBungee(), ()->{
				try(PreparedStatement stm = MySQL.con.prepareStatement("INSERT INTO LOGINPASSWORD (NAME,PASSWORD,PREMIUM) VALUES (?,?,?)")){
					stm.setString(1, playerName.toLowerCase());
					stm.setString(2, password);
					stm.setString(3, "false");
					stm.executeUpdate();
				}catch (SQLException e) {e.printStackTrace();}
			});
			
		}else {
			passwords.put(playerName.toLowerCase(), password);
			Bungee.getBungee().getProxy().getScheduler().runAsync(Bungee.getBungee(), ()->{
				try(PreparedStatement stm = MySQL.con.prepareStatement("UPDATE LOGINPASSWORD SET `PASSWORD`=? WHERE NAME=?")){
					stm.setString(1, password);
					stm.setString(2, playerName.toLowerCase());
					stm.executeUpdate();
				}catch (SQLException e) {e.printStackTrace();}
			});
		}
		
	}

	public static void setPremium(String playerName,Boolean premium) {
		if (premium) {
			premiumPlayers.add(playerName.toLowerCase());
		}else {
			premiumPlayers.remove(playerName.toLowerCase());
		}
		// A player without an entry gets one with the literal password "password", so marking
		// someone premium also makes checkExistPassword report them as registered.
		if (!checkExistPassword(playerName)) {
			passwords.put(playerName.toLowerCase(), "password");
			Bungee.getBungee().getProxy().getScheduler().runAsync(Bungee.getBungee(), ()->{
				try(PreparedStatement stm = MySQL.con.prepareStatement("INSERT INTO LOGINPASSWORD (NAME,PASSWORD,PREMIUM) VALUES (?,?,?)")){
					stm.setString(1, playerName.toLowerCase());
					stm.setString(2, "password");
					stm.setString(3, premium.toString());
					stm.executeUpdate();
				}catch (SQLException e) {e.printStackTrace();}
			});
			
		}else {
			Bungee.getBungee().getProxy().getScheduler().runAsync(Bungee.getBungee(), ()->{
				try(PreparedStatement stm = MySQL.con.prepareStatement("UPDATE LOGINPASSWORD SET `PREMIUM`=? WHERE NAME=?")){
					stm.setString(1, premium.toString());
					stm.setString(2, playerName.toLowerCase());
					stm.executeUpdate();
				}catch (SQLException e) {e.printStackTrace();}
			});
		}
	}

}
