// Stands in for the Avo-generated tracking plan (not served): the value sets the app passes and
// the plan's own events, kept with the other events in Analytics.instance.
package com.server.auditor.ssh.client.utils.analytics

class AvoTracker internal constructor() {

    enum class LeakedStatus { YES, NO }

    enum class ExperimentGroupA {
        EXP_1_BASELINE,
        EXP_1_RESTRICTEDREGISTRATION,
        EXP_1_UNRESTRICTEDREGISTRATION
    }

    enum class HostSource { AWS, DIGITAL_OCEAN }

    enum class ChoosePlanSource { TRIAL_EXPIRED, LEARN_MORE }

    enum class YesNo { YES, NO }

    enum class ImportFailReason { INCORRECT_CREDENTIALS, USER_CANCELED }

    enum class ConnectionKind { PORT_FORWARDING }

    fun trackGroupShared(groupId: Number?) = Analytics.instance.record("group_shared", "group_id" to groupId)

    fun validateImportFailReason(reason: ImportFailReason) =
        Analytics.instance.record("import_failed", "reason" to reason)

    fun sendImportCompleted(hosts: Int, groups: Int, identities: Int) =
        Analytics.instance.record("import_completed", "hosts" to hosts, "groups" to groups, "identities" to identities)

    companion object {
        @JvmStatic
        fun trackPortForwardingRuleCreated() = Analytics.instance.record("port_forwarding_rule_created")
    }
}
