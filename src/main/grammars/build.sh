#!/usr/bin/env bash
# Fetches the tree-sitter grammars served as C sources on npm and compiles each one into
# <classes>/grammars/libtree-sitter-<name>.so, loaded with TSLanguage.load(path, "tree_sitter_<name>").
# Usage: build.sh <classes dir> <work dir>
set -euo pipefail
classes=$1 work=$2
mkdir -p "$classes/grammars" "$work"
while read -r name pkg dir; do
  out=$classes/grammars/libtree-sitter-$name.so
  [ -f "$out" ] && continue
  if [ ! -f "$work/$name.tgz" ]; then
    tgz=$(cd "$work" && npm pack -q "$pkg" | tail -n 1)
    mv "$work/$tgz" "$work/$name.tgz"
  fi
  rm -rf "${work:?}/$name" && mkdir -p "$work/$name"
  tar xzf "$work/$name.tgz" -C "$work/$name" --strip-components=1
  src=$work/$name/$dir/src
  files=("$src/parser.c")
  [ -f "$src/scanner.c" ] && files+=("$src/scanner.c")
  gcc -shared -fPIC -O2 -I"$src" -o "$out" "${files[@]}"
done <<'GRAMMARS'
toml @tree-sitter-grammars/tree-sitter-toml@0.7.0 .
xml @tree-sitter-grammars/tree-sitter-xml@0.7.0 xml
gomod tree-sitter-gomod@1.0.0 .
requirements tree-sitter-requirements@0.6.1 .
lua @tree-sitter-grammars/tree-sitter-lua@0.4.1 .
GRAMMARS
