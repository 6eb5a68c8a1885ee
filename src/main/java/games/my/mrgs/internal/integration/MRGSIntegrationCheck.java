/*
 * Builds at most one instance of each DiagnosticInfo subclass and caches it. The plain HashMap is
 * reached only through getDiagnosticInfo, which is synchronized so that concurrent first requests
 * cannot build two instances.
 */
package games.my.mrgs.internal.integration;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's integration check: it keeps one diagnostic per module, created on first request.
 */
public final class MRGSIntegrationCheck {
    private static final Map<Class<? extends DiagnosticInfo>, DiagnosticInfo> diagnostics = new HashMap<>();

    private MRGSIntegrationCheck() {}

    public static synchronized <T extends DiagnosticInfo> T getDiagnosticInfo(Class<T> diagnosticClass) {
        DiagnosticInfo diagnostic = diagnostics.get(diagnosticClass);
        if (diagnostic == null) {
            try {
                Constructor<T> constructor = diagnosticClass.getDeclaredConstructor();
                // setAccessible lets a subclass whose no-argument constructor is private or
                // package-private be built here as well.
                constructor.setAccessible(true);
                diagnostic = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                // A missing constructor, or one that throws, surfaces as an unchecked
                // IllegalStateException and nothing is cached, so the next request tries again.
                throw new IllegalStateException("Can't create " + diagnosticClass.getName(), e);
            }
            diagnostics.put(diagnosticClass, diagnostic);
        }
        return diagnosticClass.cast(diagnostic);
    }
}
