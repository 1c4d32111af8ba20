#!/usr/bin/env bash
# Run by Maven at generate-sources with the build directory ($1, target) and the excluded paths
# ($2). Gathers what javac and kotlinc compile into target/sources/java: src/main/java and
# stubs/java less the excluded paths, the R classes aapt makes from
# src/main/res and the AARs' resources, and the resource apk Robolectric loads (target/app.ap_).
# The AARs (copied to target/aars by Maven) are unpacked once: classes.jar into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
PKG=com.dravedex.guias.descubremurcia
SRC=$T/sources/java

rm -rf "$SRC" && mkdir -p "$SRC" "$T/classes" "$T/r"
cp -rp src/main/java/. "$SRC/"
[ -d stubs/java ] && cp -rp stubs/java/. "$SRC/"
for p in ${2:-}; do rm -rf "${SRC:?}/$p"; done

# AARs: classes into target/classes; resources rewritten where aapt v1 rejects them.
for aar in "$T"/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" 
    [ -d "$d/res" ] || continue
    find "$d/res" -maxdepth 1 -type d \( -name '*-v3[0-9]' -o -name '*-v4[0-9]' \) -exec rm -rf {} +
    # macros: collect name -> value, drop the definitions, inline the references
    find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -0777 -ne \
        'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' > "$d/macros.txt"
    find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -0777 -pi -e '
        BEGIN { local $/ = "\n"; open(M, "<", "'"$d"'/macros.txt"); while (<M>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
        s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
        1 while s/\@macro\/([\w.]+)/$m{$1}/g;
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
        s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
        s/\s*<attr name="android:lStar"\s*\/>//g;
        s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;'
    find "$d/res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
done

# aapt: the app's R (final ids) and the apk; the app's res comes first.
res_args=()
for d in "$T"/aar/*/; do [ -d "$d/res" ] && res_args+=(-S "$d/res"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -0 zip \
    -S src/main/res "${res_args[@]}" $( [ -d src/main/assets ] && echo -A src/main/assets ) \
    -J "$SRC" --output-text-symbols "$T/r" -F "$T/app.ap_"

# Each library's own R: the names of its R.txt with the ids aapt gave them in the app's R.txt.
for d in "$T"/aar/*/; do
    [ -s "$d/R.txt" ] || continue
    lib=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$lib" ] && [ "$lib" != "$PKG" ] || continue
    mkdir -p "$SRC/${lib//.//}"
    awk -v pkg="$lib" '
        FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
        {
            k = $2 " " $3; v = val[k]
            if (v == "") { alt = $3; sub(/_android_/, "_", alt); v = val[$2 " " alt] }
            if (v == "") { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v) }
            if (!($2 in body)) order[++n] = $2
            body[$2] = body[$2] "        public static " $1 " " $3 " = " v ";\n"
        }
        END {
            print "package " pkg ";\n\npublic final class R {"
            for (i = 1; i <= n; i++) printf "    public static final class %s {\n%s    }\n", order[i], body[order[i]]
            print "}"
        }' "$T/r/R.txt" "$d/R.txt" > "$SRC/${lib//.//}/R.java"
done
