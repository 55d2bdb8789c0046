// Stand-in for a job's future holder (library internal named by BackgroundTask kind 8).
package futures

import java.util.concurrent.Future

class FutureHolder(val future: Future<*>)
