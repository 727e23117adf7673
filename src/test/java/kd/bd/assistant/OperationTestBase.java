/*
 * Base for operation tests. Before each test it empties the Store and sets current user 10 and
 * organization 100. Helpers then seed rows from JSON, register a plug-in on an entity operation
 * and execute it, and read back stored rows and validation messages.
 */
package kd.bd.assistant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/**
 * Seeds the stand-in store and runs operations through the operation service, as the platform joins
 * the plug-ins. Seeds are JSON with single quotes.
 */
public abstract class OperationTestBase {

    @Before
    public void resetHost() {
        // Clearing first keeps rows from one test out of the next; subclasses' seeds and
        // assertions rely on user 10 and organization 100.
        Store.clear();
        RequestContext.get().setCurrUserId(10L);
        RequestContext.get().setOrgId(100L);
    }

    protected static void seed(String json) {
        Store.loadSeed(json);
    }

    /** A new row, not yet stored, of the entity. */
    protected static DynamicObject newRow(String entity, String json) {
        return Store.link(Store.fromJson(entity, JSON.parseObject(json)));
    }

    protected static OperationResult run(String entity, String opKey, Class<?> plugIn, OperateOption option, Object... pks) {
        // Loads the rows by primary key before running, so the plug-in sees stored data; the
        // entity name supplies the metadata for the load.
        DynamicObject[] rows = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity));
        return run(entity, opKey, plugIn, option, rows);
    }

    protected static OperationResult run(String entity, String opKey, Class<?> plugIn, OperateOption option, DynamicObject... rows) {
        // Registers the plug-in on the entity and operation before every run; a null option is
        // replaced by an empty one.
        OperationServiceHelper.register(entity, opKey, plugIn);
        return OperationServiceHelper.executeOperate(opKey, entity, rows, option == null ? OperateOption.create() : option);
    }

    protected static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        // Takes names and values in pairs, so option("a","1","b","2") sets a=1 and b=2; an odd
        // count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    protected static DynamicObject stored(Object pk) {
        return Store.find(pk);
    }

    protected static List<DynamicObject> stored(String entity) {
        return new ArrayList<>(Store.rows(entity));
    }

    protected static List<String> messages(OperationResult result) {
        return result.getValidateMessages().stream().map(OperationResult.Message::getText).collect(Collectors.toList());
    }

    protected static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }
}
