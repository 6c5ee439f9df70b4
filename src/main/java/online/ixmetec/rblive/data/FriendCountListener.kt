/*
 * Reports how many children the listened node has, sending that count as an Int through the
 * producer on every change, and sends 0 when the listen is cancelled.
 */
package online.ixmetec.rblive.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.ProducerScope

class FriendCountListener(
    private val producer: ProducerScope<Int>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        producer.trySend(snapshot.childrenCount.toInt())
    }

    override fun onCancelled(error: DatabaseError) {
        producer.trySend(0)
    }
}
