/*
 * Decides which workflow convenience operations a user may run on a custom module, and narrows the
 * approval status values that workflows offer. Permission checks use the inherited module name and
 * the requesting user's add and update rights. Depending on the operation, these are combined with
 * the user type or the SDAdmin role.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;

/**
 * CustomModuleFlowBuilderUtil validates the user's permission for workflow convenience operations (associate, dissociate, etc.) of custom modules.
 */
public class CustomModuleFlowBuilderUtil extends FlowBuilderUtil {
    
    @Override
    public Boolean isAuthorizedConvenienceOperation(APIRequest apiRequest, String convenienceOperationName) throws Exception {

        // Both permission lookups run before the switch, whatever operation is asked for; a null
        // operation name makes the switch throw NullPointerException.
        boolean isTechnician = "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext());
        Entity entity = Entity.getByName(module);
        boolean canUserEdit = CustomPermissionUtil.isUserAllowed(entity.getName(), EntityOperation.UPDATE, null, apiRequest.userId);
        boolean canUserAdd = CustomPermissionUtil.isUserAllowed(entity.getName(), EntityOperation.ADD, null, apiRequest.userId);
        Boolean isAuthorizedOperation;
        switch (convenienceOperationName) {
            case "get_transitions":
            case "associate_workflow":
            case "dissociate_workflow":
            case "resume_workflow":
                // Workflow changes need a technician who can also update records of this module.
                isAuthorizedOperation = isTechnician && canUserEdit;
                break;
            case "get_connected_nodes":
            case "get_connected_states":
            case "get_mandatory_fields":
                // Either add or update rights suffice for these lookups.
                isAuthorizedOperation = canUserAdd || canUserEdit;
                break;
            case "workflow_execution_info":           // No Break
            case "get_flow_builder_feature_config":
                isAuthorizedOperation = isTechnician;
                break;
            case "sdp_action_instance_details" :
                // Needs the SDAdmin role only; user type and module rights are not consulted.
                isAuthorizedOperation = ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin");
                break;
            default:
                // Unknown operation names are denied.
                isAuthorizedOperation = false;
                break;
        }
        return isAuthorizedOperation;
    }

    @Override
    public Criteria modifyAllowedValuesCriteriaForWorkFlow(Entity referEnt, Long id, Field referringField, Object referFieldValue, Object currentValue, APIRequest apiRequest){
        Criteria criteria = super.modifyAllowedValuesCriteriaForWorkFlow(referEnt, id, referringField, referFieldValue, currentValue, apiRequest);
        // Only the approval_status field gets extra filtering; other fields keep the parent
        // criteria unchanged.
        if ("approval_status".equals(referringField.getName())){
            // The context parameter is read from the request held in APIContext, and is null when
            // that request has no input data.
            String forParam = APIContext.getAPIRequest().inputData != null ? APIContext.getAPIRequest().inputData.getContextParam() : null;
            Criteria apprAndRejectCrit = null;
            if ("field_update".equals(forParam)) {
                // Restricts STATUSID of ApprovalStatusDefinition to the approved, denied and
                // pending ids with the IN comparator.
                apprAndRejectCrit = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), new Long[]{MultiLevelApprovalUtil.approved, MultiLevelApprovalUtil.denied, MultiLevelApprovalUtil.pending}, QueryConstants.IN);
            } else {
                apprAndRejectCrit = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), new Long[]{MultiLevelApprovalUtil.approved, MultiLevelApprovalUtil.denied, MultiLevelApprovalUtil.pending}, QueryConstants.IN);
            }
            // ANDed onto the parent criteria, or used alone when the parent returned null.
            criteria = criteria != null ? criteria.and(apprAndRejectCrit) : apprAndRejectCrit;
        }
        return criteria;
    }
}
