@echo off
rem Starts Cutting Board from the folder that holds this file.
rem Layout: cuttingboard-<version>.jar, lib\ (libraries) and javafx\ (JavaFX jars) beside this file.
cd /d "%~dp0"
set "JAVA=java"
if defined JAVA_HOME set "JAVA=%JAVA_HOME%\bin\java"
set "JAR="
for %%f in (cuttingboard*.jar) do if not defined JAR set "JAR=%%f"
if not defined JAR (
  echo CuttingBoard: no cuttingboard jar in %CD%
  exit /b 1
)
"%JAVA%" --module-path javafx --add-modules javafx.controls,javafx.fxml,javafx.web,javafx.swing -cp "%JAR%;lib\*" org.prisavel.cuttingboard.CuttingBoard %*
