/*
 * Stand-in for the host platform's cloud directory, not its code: clouds are rows of bos_devportal_bizcloud.
 */
package kd.bos.servicehelper.devportal;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCloudServiceHelp {

    public static DynamicObjectCollection getAllBizClouds() {
        DynamicObjectCollection clouds = new DynamicObjectCollection(new DynamicObjectType("bos_devportal_bizcloud"));
        clouds.addAll(Arrays.asList(BusinessDataServiceHelper.load("bos_devportal_bizcloud", "id,number,name", null)));
        return clouds;
    }
}
