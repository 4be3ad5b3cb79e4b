#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that dependency:copy-dependencies put in
# target/aars, rewrites ucrop to androidx, puts their classes on the class paths and links the
# resources with Debian's aapt into R classes and target/aapt/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aapt"
res=(-S src/main/res)
packages=()
for scope in main test; do
  into=$t/classes; [ "$scope" = test ] && into=$t/test-classes
  for aar in "$t"/aars/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    # aars/test holds the main AARs too: only the test-only ones go to test-classes
    [ "$scope" = test ] && [ -e "$t/aars/main/$name.aar" ] && continue
    dir=$t/aar-unpacked/$name
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [[ $name == ucrop-* ]]; then
      java -cp "$(ls $t/asm/*.jar | tr '\n' :)" build/Jetify.java "$dir/classes.jar" "$dir/jetified.jar"
      mv "$dir/jetified.jar" "$dir/classes.jar"
      grep -rl 'android\.support\.v7\.widget\.Toolbar' "$dir/res" | xargs -r sed -i 's/android\.support\.v7\.widget\.Toolbar/androidx.appcompat.widget.Toolbar/g'
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$into"
    done
    rm -f "$into/module-info.class"
    if [ "$scope" = main ]; then
      [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/aapt/resources.ap_"
