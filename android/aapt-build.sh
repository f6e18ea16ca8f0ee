#!/usr/bin/env bash
# Turn the AARs copied by maven-dependency-plugin (target/aar-files) into something javac/Robolectric can use.
#   $1 = project basedir, $2 = project build directory (target), $3 = android-all jar (for newer framework attr ids)
#   $4 = class path of jetifier-processor (support-lib AARs -> androidx)
set -euo pipefail
shopt -s nullglob
BASE="$1"; OUT="$2"; ANDROID_ALL="$3"; JETIFIER_CP="$4"
AARS="$OUT/aars"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
mkdir -p "$OUT/classes" "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"

# 0. jetify every AAR that is not androidx (they may use android.support.*): aar-files/X.aar -> aar-jetified/X.aar
mkdir -p "$OUT/aar-jetified"; pairs=()
for f in "$OUT"/aar-files/*.aar; do
  case "$(basename "$f")" in androidx.*) continue;; esac
  j="$OUT/aar-jetified/$(basename "$f")"
  [[ -f "$j" && "$j" -nt "$f" ]] || pairs+=("$f" "$j")
done
if (( ${#pairs[@]} )); then java -cp "$JETIFIER_CP" "$BASE/android/Jetify.java" "${pairs[@]}"; fi

# unpack each AAR to target/aars/<groupId>.<artifactId>-<version>/
LIBS=()
for f in "$OUT"/aar-files/*.aar; do
  [[ -f "$OUT/aar-jetified/$(basename "$f")" ]] && f="$OUT/aar-jetified/$(basename "$f")"
  d="$AARS/$(basename "$f" .aar)"
  if [[ ! -d "$d" || "$f" -nt "$d" ]]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" 'AndroidManifest.xml' 'classes.jar' 'libs/*' 'res/*' 'assets/*' -d "$d" 2>/dev/null || [[ $? -eq 11 ]]
    # aapt2-only syntax that the old aapt (v1) rejects
    if [[ -d "$d/res" ]]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  LIBS+=("$d")
done

# 1. AAR classes (classes.jar + libs/*.jar) -> target/classes (already on compile + test class path)
stamp="$OUT/aars.unpacked"
if [[ ! -f "$stamp" || -n "$(find "$AARS" -newer "$stamp" -name '*.jar' -print -quit)" ]]; then
  for d in "${LIBS[@]}"; do
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [[ -f "$j" ]] && unzip -qo "$j" -d "$OUT/classes"
    done
  done
  touch "$stamp"
fi

# 2. Debian's framework-res.apk is API 29; newer libraries use newer android: attrs (e.g. android:lStar, API 31).
#    Build a small "android" package holding the public attrs that android-all has and framework-res lacks,
#    with their real ids, and give it to aapt as an extra -I (before framework-res.apk).
SUPP="$OUT/framework-supplement"
if [[ ! -f "$SUPP/supp.apk" || "$ANDROID_ALL" -nt "$SUPP/supp.apk" ]]; then
  rm -rf "$SUPP"; mkdir -p "$SUPP/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$SUPP/AndroidManifest.xml"
  javap -constants -classpath "$ANDROID_ALL" 'android.R$attr' \
    | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(-\{0,1\}[0-9]*\);/\1 \2/p' | sort > "$SUPP/all.txt"
  aapt dump resources "$FRAMEWORK_RES" 2>/dev/null \
    | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([^:]*\):.*/\1/p' | sort -u > "$SUPP/have.txt"
  join -v1 "$SUPP/all.txt" "$SUPP/have.txt" > "$SUPP/missing.txt"
  { echo '<resources>'
    while read -r n id; do
      echo "  <attr name=\"$n\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
      printf '  <public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$id"
    done < "$SUPP/missing.txt"
    echo '</resources>'; } > "$SUPP/res/values/attrs.xml"
  aapt package -f -x -M "$SUPP/AndroidManifest.xml" -S "$SUPP/res" -F "$SUPP/supp.apk"
fi

# 3. aapt: app res first (highest priority), then every library res as overlay
pkgs=(); resargs=(-S "$BASE/src/main/res")
for d in "${LIBS[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [[ -n "$pkg" ]] && pkgs+=("$pkg")
  [[ -d "$d/res" ]] && resargs+=(-S "$d/res")
done
pkgs+=(com.drareza.mobiletoken)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [[ -d "$BASE/src/main/assets" ]] && assets=(-A "$BASE/src/main/assets")

set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$SUPP/supp.apk" -I "$FRAMEWORK_RES" \
  "${resargs[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_" 2>&1 | { grep -v 'is beyond type entryCount\|entry count inconsistent' || true; }
set +x

# 4. tell Robolectric where the binary resources / manifest are (what AGP writes for includeAndroidResources)
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_custom_package=com.drareza.vumobiletoken
PROPS
