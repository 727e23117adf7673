/*
 * Stand-in for the host platform, not its code: the command-line host. It loads a seed file into
 * the in-memory store, registers the classes for the entity and operation, runs the operation (or
 * the import) through the stand-in services and prints the result, then the store.
 *
 *   DATA.json ENTITY OPKEY CLASS[,CLASS...] [pk=ID,ID...|new=ROWS.json] [user=ID] [org=ID] [NAME=VALUE...]
 *   DATA.json ENTITY import CLASS ROWS.json [user=ID] [org=ID] [NAME=VALUE...]
 */
package kd.bos.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Runner {

    public static void main(String[] args) throws Exception {
        boolean isImport = args.length > 2 && "import".equals(args[2]);
        if (args.length < 4 || isImport && args.length < 5) {
            System.err.println("usage: DATA.json ENTITY OPKEY CLASS[,CLASS...] [pk=ID,ID...|new=ROWS.json] [user=ID] [org=ID] [NAME=VALUE...]");
            System.err.println("       DATA.json ENTITY import CLASS ROWS.json [user=ID] [org=ID] [NAME=VALUE...]");
            System.exit(2);
        }
        Store.loadSeed(read(args[0]));
        String entity = args[1];
        List<Object> pks = new ArrayList<>();
        JSONArray newRows = null;
        Map<String, String> options = new LinkedHashMap<>();
        for (String arg : Arrays.copyOfRange(args, isImport ? 5 : 4, args.length)) {
            String name = arg.substring(0, Math.max(arg.indexOf('='), 0));
            String value = arg.substring(arg.indexOf('=') + 1);
            if ("pk".equals(name)) {
                Arrays.stream(value.split(",")).map(id -> id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id).forEach(pks::add);
            } else if ("new".equals(name)) {
                newRows = rows(value);
            } else if ("user".equals(name)) {
                RequestContext.get().setCurrUserId(Long.parseLong(value));
            } else if ("org".equals(name)) {
                RequestContext.get().setOrgId(Long.parseLong(value));
            } else {
                options.put(name, value);
            }
        }
        if (isImport) {
            runImport(entity, (BatchImportPlugin) Class.forName(args[3]).getDeclaredConstructor().newInstance(), rows(args[4]), options);
        } else {
            List<Class<?>> classes = new ArrayList<>();
            for (String name : args[3].split(",")) {
                classes.add(Class.forName(name.trim()));
            }
            OperationServiceHelper.register(entity, args[2], classes.toArray(new Class<?>[0]));
            List<DynamicObject> rows = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entity))));
            for (Object row : newRows == null ? new JSONArray() : newRows) {
                rows.add(Store.link(Store.fromJson(entity, (JSONObject) row)));
            }
            OperateOption option = OperateOption.create();
            options.forEach(option::setVariableValue);
            print(OperationServiceHelper.executeOperate(args[2], entity, rows.toArray(new DynamicObject[0]), option));
        }
        System.out.println("store:");
        System.out.println(Store.toJson());
    }

    private static void runImport(String entity, BatchImportPlugin plugIn, JSONArray rows, Map<String, String> options) {
        plugIn.setContext(new ImportContext(entity, new LinkedHashMap<>(options)));
        System.out.println("override fields: " + plugIn.getOverrideFieldsConfig());
        List<ImportBillData> billDatas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            billDatas.add(new ImportBillData(rows.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        ApiResult result = plugIn.importData(billDatas, logger);
        logger.getMessages().forEach((index, message) ->
                System.out.println("row " + index + (logger.getFailed().contains(index) ? " failed: " : ": ") + message));
        System.out.println("result: " + result);
    }

    private static void print(OperationResult result) {
        System.out.println("success: " + result.isSuccess());
        System.out.println("success ids: " + result.getSuccessPkIds());
        result.getValidateMessages().forEach(message -> System.out.println("message " + message));
        System.out.println("message: " + result.getMessage() + " (shown: " + result.isShowMessage() + ")");
    }

    private static JSONArray rows(String file) throws IOException {
        return JSON.parseObject("{\"rows\":" + read(file) + "}", Feature.OrderedField).getJSONArray("rows");
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
