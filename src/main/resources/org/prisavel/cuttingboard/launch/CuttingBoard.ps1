# Starts Cutting Board from the folder that holds this script.
# Layout: cuttingboard-<version>.jar, lib\ (libraries) and javafx\ (JavaFX jars) beside this script.
Set-Location -Path $PSScriptRoot
$java = "java"
if ($env:JAVA_HOME) { $java = Join-Path $env:JAVA_HOME "bin\java.exe" }
$jar = Get-ChildItem -Path $PSScriptRoot -Filter "cuttingboard*.jar" | Select-Object -First 1
if (-not $jar) { Write-Error "CuttingBoard: no cuttingboard jar in $PSScriptRoot"; exit 1 }
& $java --module-path javafx --add-modules javafx.controls,javafx.fxml,javafx.web,javafx.swing -cp "$($jar.Name);lib\*" org.prisavel.cuttingboard.CuttingBoard @args
