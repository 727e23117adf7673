/*
 * Registers SensitiveParamChangeCheckValidator for the operation and loads every header and entry
 * field it reads, including disclaimer, which is used by the check for operations other than save
 * and submit.
 */
package kd.bd.assistant.opplugin.param;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @description 敏感参数变更检查保存
 */
public class SensitiveParamChangeCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("changeparam");
        fieldKeys.add("disclaimer");
        fieldKeys.add("entry");
        fieldKeys.add("entry.changeorg");
        fieldKeys.add("entry.beforeprop");
        fieldKeys.add("entry.afterprop");
        fieldKeys.add("entry.custommin");
        fieldKeys.add("entry.afterpropmul");
        fieldKeys.add("entry.afterpropbox");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator reads the operate key itself, so this single registration covers save,
        // submit and the other operations.
        e.addValidator(new SensitiveParamChangeCheckValidator());
    }
}
