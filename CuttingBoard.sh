#!/bin/sh
# Starts Cutting Board from the directory that holds this script.
# Layout: cuttingboard-<version>.jar, lib/ (libraries) and javafx/ (JavaFX jars) beside this script.
cd "$(dirname "$0")" || exit 1
if [ -n "$JAVA_HOME" ]; then JAVA="$JAVA_HOME/bin/java"; else JAVA=java; fi
JAR=$(ls cuttingboard*.jar 2>/dev/null | head -n 1)
if [ -z "$JAR" ]; then echo "CuttingBoard: no cuttingboard jar in $(pwd)" >&2; exit 1; fi
exec "$JAVA" --module-path javafx --add-modules javafx.controls,javafx.fxml,javafx.web,javafx.swing \
  -cp "$JAR:lib/*" org.prisavel.cuttingboard.CuttingBoard "$@"
