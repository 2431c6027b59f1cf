#!/usr/bin/env bash
# Makes the stub server's TLS material in stubs/tls/ (once; does nothing if both files exist):
# server.p12 = key pair for app.example/updates.example/localhost/127.0.0.1, truststore.p12 = its
# certificate as a trusted entry. Both PKCS12, password "changeit".
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)/tls"
[[ -f "$dir/server.p12" && -f "$dir/truststore.p12" ]] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.cer"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=app.example, O=TongZhouGongJi stub" \
    -ext "SAN=dns:app.example,dns:updates.example,dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit \
    -rfc -file "$dir/server.cer"
keytool -importcert -alias stub -file "$dir/server.cer" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass changeit -noprompt
