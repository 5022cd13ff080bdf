/*
 * Holds one shared JDBC connection to a MySQL database, built from the static HOST, PORT, USER,
 * PASSWORD and DATABASE fields, which must be set before connect; a failed connect prints the
 * error and leaves con null.
 */
package me.telvizo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MySQL {

	public static String HOST;
	public static int PORT;
	public static String USER;
	public static String PASSWORD;
	public static String DATABASE;
	public static Connection con;

	public static void connect() {
		if (!isConnected()) {
			try {
				con = DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
			} catch (SQLException e) {
				System.out.println("MySQL: " + e.getMessage());
			}
		}
	}

	public static boolean isConnected() {
		return con != null;
	}

	public static void close() throws SQLException {
		if (isConnected()) {
			con.close();
			con = null;
		}
	}

	public static Connection getConnection() {
		return con;
	}
}
