// Stand-ins for a job processor's id and wrapper (library internals named by BackgroundTask).
package model

class WorkId(val specId: String)

class Wrapper(val target: Any)
