/*
 * Checks how saving a disclaimer configuration sets its version. A new config gets one more than
 * the highest stored version with the same bill entity and language, and for the sensitive
 * parameter change bill also the same param. A stored config keeps its version.
 */
package kd.bd.assistant.opplugin.disclaimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bd.assistant.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DisclaimerConfigSaveOPTest extends OperationTestBase {
    private static final String CONFIG = "bd_disclaimer_config";

    @Before
    public void seedConfigs() {
        // The seed gives bd_project version 3 in zh_CN and 7 in en, and the sensitive parameter
        // change bill version 5 for bei003 and 9 for bei014, both in zh_CN.
        seed("{'bos_entityobject':[{'id':'bd_project','number':'bd_project'},"
                + "{'id':'bd_sensitiveparam_change','number':'bd_sensitiveparam_change'}],"
                + "'bd_disclaimer_config':["
                + "{'id':1,'billentity':{'id':'bd_project'},'language':'zh_CN','version':3},"
                + "{'id':2,'billentity':{'id':'bd_project'},'language':'en','version':7},"
                + "{'id':3,'billentity':{'id':'bd_sensitiveparam_change'},'language':'zh_CN','param':'bei003','version':5},"
                + "{'id':4,'billentity':{'id':'bd_sensitiveparam_change'},'language':'zh_CN','param':'bei014','version':9}]}");
    }

    private static int savedVersion(DynamicObject config) {
        OperationResult result = run(CONFIG, "save", DisclaimerConfigSaveOP.class, null, config);
        assertTrue(result.getMessage(), result.isSuccess());
        // Reads the version back from the Store rather than from the row passed in, so the
        // assertion sees what the save persisted.
        return stored(config.getPkValue()).getInt("version");
    }

    @Test
    public void newConfigGetsOneMoreThanTheHighestVersionOfItsBillAndLanguage() {
        // Only the zh_CN config counts: 3 plus 1 gives 4, and the en version 7 is ignored.
        assertEquals(4, savedVersion(newRow(CONFIG, "{'billentity':{'id':'bd_project'},'language':'zh_CN'}")));
    }

    @Test
    public void sensitiveParamChangeConfigCountsOnlyItsOwnParam() {
        // Only the bei003 config with version 5 counts, giving 6; counting bei014 as well would
        // give 10.
        assertEquals(6, savedVersion(newRow(CONFIG, "{'billentity':{'id':'bd_sensitiveparam_change'},'language':'zh_CN','param':'bei003'}")));
    }

    @Test
    public void firstConfigGetsOneAndStoredConfigKeepsItsVersion() {
        // No config exists for fr, so it starts at 1.
        assertEquals(1, savedVersion(newRow(CONFIG, "{'billentity':{'id':'bd_project'},'language':'fr'}")));
        assertEquals(7, savedVersion(BusinessDataServiceHelper.loadSingle(2L, CONFIG)));
    }
}
