#!/usr/bin/env bash
# Installs MariaDB and the Chinese font of the PDF labels (fonts-wqy-zenhei) from Debian's packages
# where they are missing, starts MariaDB on 127.0.0.1 with lower_case_table_names=1, and creates
# the database and its user.
# Usage: scripts/mariadb.sh [database ...]   (default: the one in application.properties)
set -euo pipefail
cd "$(dirname "$0")/.."
prop() { sed -n "s/^$1=//p" src/main/resources/application.properties; }
PORT=$(prop db.port); USER=$(prop db.user); PASS=$(prop db.password)
DATA=${MARIADB_DATA:-/var/tmp/obvoro-mariadb}
SOCK=$DATA/mysqld.sock
PKGS=()
command -v mariadbd >/dev/null || command -v mysqld >/dev/null || PKGS+=(mariadb-server)
[ -f /usr/share/fonts/truetype/wqy/wqy-zenhei.ttc ] || PKGS+=(fonts-wqy-zenhei)
if [ ${#PKGS[@]} -gt 0 ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq && apt-get install -y -qq "${PKGS[@]}" >/dev/null
fi
MYSQLD=$(command -v mariadbd || command -v mysqld || echo /usr/sbin/mariadbd)
if ! mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1; then
    if [ ! -d "$DATA/mysql" ]; then
        mkdir -p "$DATA"
        mariadb-install-db --user=root --datadir="$DATA" --auth-root-authentication-method=socket >/dev/null
    fi
    "$MYSQLD" --user=root --datadir="$DATA" --socket="$SOCK" --bind-address=127.0.0.1 --port="$PORT" \
        --lower-case-table-names=1 --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
        --pid-file="$DATA/mysqld.pid" --log-error="$DATA/error.log" >/dev/null 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break
        sleep 0.5
    done
fi
DBS=("$@"); [ ${#DBS[@]} -gt 0 ] || DBS=("$(prop db.name)")
for DB in "${DBS[@]}"; do
    mariadb --socket="$SOCK" -uroot -e "create database if not exists \`$DB\` default character set utf8mb4;
        create user if not exists '$USER'@'127.0.0.1' identified by '$PASS';
        create user if not exists '$USER'@'localhost' identified by '$PASS';
        grant all on \`$DB\`.* to '$USER'@'127.0.0.1'; grant all on \`$DB\`.* to '$USER'@'localhost';"
done
