// Stands in for the Avo-generated tracking plan (not served): only the value sets the app passes
// to Analytics.
package com.server.auditor.ssh.client.utils.analytics

class AvoTracker private constructor() {

    enum class LeakedStatus { YES, NO }

    enum class ExperimentGroupA {
        EXP_1_BASELINE,
        EXP_1_RESTRICTEDREGISTRATION,
        EXP_1_UNRESTRICTEDREGISTRATION
    }

    enum class HostSource { AWS, DIGITAL_OCEAN }

    enum class ChoosePlanSource { TRIAL_EXPIRED, LEARN_MORE }

    enum class YesNo { YES, NO }
}
