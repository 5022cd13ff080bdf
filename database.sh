#!/usr/bin/env bash
# Installs MariaDB from Debian's packages where it is missing (it stands for the MySQL server), starts it
# on loopback and creates the database and user that src/main/resources/config.yml names. Run as root;
# running it twice does no harm.
set -e
if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mysqladmin ping --silent 2>/dev/null; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	(mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
	for i in $(seq 30); do
		mysqladmin ping --silent 2>/dev/null && break
		sleep 1
	done
fi
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS security;
CREATE USER IF NOT EXISTS 'security'@'localhost' IDENTIFIED BY 'security';
CREATE USER IF NOT EXISTS 'security'@'127.0.0.1' IDENTIFIED BY 'security';
GRANT ALL ON security.* TO 'security'@'localhost', 'security'@'127.0.0.1';
SQL
echo "MariaDB is running on 127.0.0.1:3306 with the database 'security'"
