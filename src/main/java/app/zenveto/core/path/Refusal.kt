package app.zenveto.core.path

/** Closed reason vocabulary for refused model operations. */
enum class Refusal {
    NotFound,

    // open / join
    TooFewPoints, NotAnEndpoint, EndpointsTooFar, AlreadyClosed,

    /**
     * These refusals are shared and not tied to open/join or grouping.
     */
    OpenShapeCannotFill, UsedAsMotionRoute, Locked, EmptyResult,

    // grouping
    NotEligible, WouldCreateCycle, SameParentRequired,
}
