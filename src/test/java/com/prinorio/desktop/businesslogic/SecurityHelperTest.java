/*
 * Builds the application's full context and checks, through the service and the context's
 * ConfigurationDao, that a secret setting is stored in a form not containing the typed text. The
 * setting still reads back exactly, non-ASCII letters included.
 */
package com.prinorio.desktop.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.prinorio.desktop.configuration.ApplicationConfiguration;
import com.prinorio.desktop.dataaccess.ConfigurationDao;
import com.prinorio.desktop.entity.SettingsName;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SecurityHelperTest {

    /**
     * A secret saved through the service is stored encrypted and reads back as typed; the
     * stored value of the user's own setting is put back afterwards.
     */
    @Test
    void savedSecretIsStoredEncryptedAndReadsBackDecrypted() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ApplicationConfiguration.class)) {
            RealLoadCompanionService service = (RealLoadCompanionService) context.getBean("realLoadCompanionService");
            ConfigurationDao configurationDao = (ConfigurationDao) context.getBean("configurationDao");
            String name = SettingsName.AGENT_SECRET.name();
            String storedBefore = configurationDao.getTextByName(name);
            try {
                service.saveSetting(SettingsName.AGENT_SECRET, "agent-secret-äß");
                String stored = configurationDao.getTextByName(name);
                // The stored value is the failure message, so a failed check shows what was
                // written.
                assertFalse(stored.contains("agent-secret"), stored);
                assertEquals("agent-secret-äß", service.getSetting(SettingsName.AGENT_SECRET));
            } finally {
                // Runs even when an assertion fails, so the value read before the test is written
                // back.
                configurationDao.saveText(name, storedBefore);
            }
        }
    }
}
