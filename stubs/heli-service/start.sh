#!/usr/bin/env bash
# Settings for the Heli service stand-in (HeliService.java): `keys` makes its certificate for
# heli-service.example, a trust store that holds it and a hosts file that points the name at this
# machine, in target/heli-service; `wait` waits until the stand-in answers on port 443.
set -euo pipefail
dir="$(dirname "$0")/../../target/heli-service"
mkdir -p "$dir"
case "$1" in
  keys)
    if [ ! -f "$dir/truststore.p12" ]; then
      rm -f "$dir/keystore.p12"
      keytool -genkeypair -alias heli-service -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=heli-service.example -ext SAN=dns:heli-service.example \
        -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass changeit -keypass changeit
      keytool -exportcert -alias heli-service -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/heli-service.cer"
      keytool -importcert -noprompt -alias heli-service -file "$dir/heli-service.cer" \
        -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
    fi
    printf '127.0.0.1 heli-service.example\n127.0.0.1 localhost\n' > "$dir/hosts"
    ;;
  wait)
    for _ in $(seq 100); do
      (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0
      sleep 0.2
    done
    echo "Heli service stand-in did not start on port 443" >&2
    exit 1
    ;;
esac
