// Stand-in for the host's load of a landscape's resources: finishes at once, successfully.
package resource

import rs.core.task.Task

class LoadResult : Task()
