#!/usr/bin/env bash
# Serves the help wiki for HelpActivity: an instance of Debian's dokuwiki (apt-get install dokuwiki php-cli) under
# target/wiki with the pages and conf of wiki/, on PHP's built-in server on a free loopback port. The program stays in
# /usr/share/dokuwiki (read only); the conf and data are the instance's own. The wiki's address (the root it is
# served under as /wiki/) is written to target/wiki/url, which the tests pass to the stand-in server's config as
# bb.wiki.url. Stop it with: kill "$(cat target/wiki/php.pid)".
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/target/wiki
if [ ! -f /usr/share/dokuwiki/doku.php ] || ! command -v php >/dev/null; then
    echo "build/wiki.sh needs Debian's dokuwiki and php-cli (apt-get install -y dokuwiki php-cli)" >&2
    exit 1
fi
if [ -f "$dir/php.pid" ]; then kill "$(cat "$dir/php.pid")" 2>/dev/null || true; fi
rm -rf "$dir"
mkdir -p "$dir/www" "$dir/conf" "$dir/sessions"
for d in pages attic meta media media_attic media_meta cache index locks tmp log; do mkdir -p "$dir/data/$d"; done
cp -r wiki/pages/. "$dir/data/pages/"
cp wiki/conf/*.php "$dir/conf/"
echo "\$conf['savedir'] = '$dir/data';" >> "$dir/conf/local.php"
ln -s /usr/share/dokuwiki "$dir/www/wiki"
# Debian's dokuwiki reads its local conf from DOKU_CONF (default /etc/dokuwiki/): this instance's conf instead.
printf "<?php\ndefine('DOKU_CONF', '%s/conf/');\n" "$dir" > "$dir/prepend.php"
php=(php -d "auto_prepend_file=$dir/prepend.php" -d "session.save_path=$dir/sessions")
# the search reads the full-text index
"${php[@]}" /usr/share/dokuwiki/bin/indexer.php -q 2> "$dir/indexer.log"
port=$(php -r '$s = stream_socket_server("tcp://127.0.0.1:0"); echo explode(":", stream_socket_get_name($s, false))[1];')
nohup "${php[@]}" -S "127.0.0.1:$port" -t "$dir/www" > "$dir/php.log" 2>&1 &
echo $! > "$dir/php.pid"
for i in $(seq 1 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.1; done
echo "http://127.0.0.1:$port" > "$dir/url"
echo "wiki: http://127.0.0.1:$port/wiki/ (pid $(cat "$dir/php.pid"))"
