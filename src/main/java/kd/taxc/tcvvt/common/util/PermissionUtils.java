/*
 * Works out which organisations the current or given user may use for a permission item, and
 * checks single permissions, by delegating to PermissionServiceHelper. Every method first resolves
 * the application id from an app number through AppMetadataCache. When that lookup throws, the
 * method falls back to the app id of the entity's metadata. When the app number is blank, the
 * application id stays null. The view-based methods take the entity from the form view, and they
 * use the bill form id for list views.
 */
package kd.taxc.tcvvt.common.util;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tcvvt.common.constant.PermItemConst;

import org.apache.commons.lang3.StringUtils;

/**
 * @description :权限获取工具类
 */
public class PermissionUtils {

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        // Uses the VIEW permission item by default.
        return getAllPermOrgs(view, PermItemConst.VIEW);
    }

    public static HasPermOrgResult getAllPermOrgs(String appNumber, String entityid, String perm) {
        // The current user id is held as a string and parsed to long; a non-numeric value throws
        // NumberFormatException.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return getAllPermOrgsByUserId(appNumber, entityid, perm, userId);
    }

    /**
     * 获取自己的权限组织
     *
     * @param appNumber appNUmber
     * @param entityid  实体id
     * @param perm      按钮权限
     * @param userId    当前人id
     * @return r
     */
    public static HasPermOrgResult getAllPermOrgsByUserId(String appNumber, String entityid, String perm, Long userId) {
        String appid = null;
        // With a blank app number the lookup is skipped and null is passed on as the app id.
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                // Any exception from the app lookup, not only a missing app, switches to the
                // entity's own app id.
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
                appid = mainEntityType.getAppId();
            }
        }
        // A null or empty userId, as EmptyCheckUtils judges it, falls back to the current
        // request's user.
        userId = EmptyCheckUtils.isEmpty(userId) ? Long.valueOf(RequestContext.get().getUserId()) : userId;
        return PermissionServiceHelper.getAllPermOrgs(
                userId, appid, entityid, perm);
    }

    /**
     * 获取权限组织
     *
     * @param view
     * @return
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String perm) {
        String appNumber = view.getFormShowParameter().getAppId();
        String appid = null;
        String entityid = view.getEntityId();
        // For a list view the permission is checked on the bill form it lists, not on the list
        // form itself.
        if (view instanceof ListView) {
            entityid = ((ListView) view).getBillFormId();
        }
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
                appid = mainEntityType.getAppId();
            }
        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.getAllPermOrgs(
                userId, appid, entityid, perm);
    }

    /**
     * 获取权限组织
     *
     * @param view
     * @param perm 唯一标识号
     * @return
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityId, String perm) {
        // The caller supplies the entity id here instead of taking it from the view, and it is
        // also the entity used for the fallback app lookup.
        String appNumber = view.getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
                appid = mainEntityType.getAppId();
            }
        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.getAllPermOrgs(
                userId, appid, entityId, perm);
    }

    /**
     * 判断是否有指定权限的方法，使用此方法，自动获取appid、entityid、以及userid
     *
     * @param view 页面的view
     * @param perm 权限标识
     * @return 是否有指定权限
     */
    public static boolean hasSpecificPerm(IFormView view, String perm) {
        String appNumber = view.getFormShowParameter().getAppId();
        String appid = null;
        String entityid = view.getEntityId();
        if (view instanceof ListView) {
            entityid = ((ListView) view).getBillFormId();
        }
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
                appid = mainEntityType.getAppId();
            }
        }
        // Unlike the other methods, this takes the current user id directly as a long instead of
        // parsing the string form.
        long userId = RequestContext.get().getCurrUserId();
        // Returns a single yes/no answer for one permission, not a set of organisations.
        return PermissionServiceHelper.hasSpecificPerm(userId, appid, entityid, perm);
    }
}
