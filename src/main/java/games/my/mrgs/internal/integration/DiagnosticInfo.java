package games.my.mrgs.internal.integration;

/**
 * One module's part of the integration check report.
 */
public abstract class DiagnosticInfo {
    public abstract String getIntegrationResult();

    public abstract String getSettingsInfo();

    public abstract boolean hasSettings();
}
