#!/usr/bin/env bash
# Starts on loopback the services that the tests and the example use, installing them from Debian's
# packages where missing: MariaDB, with the databases uc and uc1 and the user uc (password uc), and
# memcached on port 11211.
set -e
if ! command -v mariadbd >/dev/null || ! command -v memcached >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server memcached
fi
if ! mysqladmin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &
	for i in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/11211) 2>/dev/null; then
	memcached -d -u memcache -l 127.0.0.1 -p 11211
fi
mysql <<'SQL'
create database if not exists uc;
create database if not exists uc1;
create user if not exists 'uc'@'localhost' identified by 'uc';
grant all on uc.* to 'uc'@'localhost';
grant all on uc1.* to 'uc'@'localhost';
SQL
