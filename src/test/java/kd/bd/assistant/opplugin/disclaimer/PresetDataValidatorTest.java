/*
 * Checks that deleting a preset disclaimer is refused with one message, while a non-preset row in
 * the same batch is still deleted.
 */
package kd.bd.assistant.opplugin.disclaimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bd.assistant.OperationTestBase;
import kd.bos.entity.operate.result.OperationResult;

public class PresetDataValidatorTest extends OperationTestBase {

    @Test
    public void presetRowIsKeptWhileTheOtherRowIsDeleted() {
        seed("{'bd_disclaimer':[{'id':1,'number':'D1','ispreset':true},{'id':2,'number':'D2','ispreset':false}]}");

        OperationResult result = run("bd_disclaimer", "delete", PresetDataValidator.class, null, 1L, 2L);

        assertEquals(list("系统预置的数据不允许删除。"), messages(result));
        // Only row 2 is reported as successful, so validation fails rows one at a time rather than
        // the whole batch.
        assertEquals(list(2L), result.getSuccessPkIds());
        assertNotNull(stored(1L));
        assertNull(stored(2L));
    }
}
