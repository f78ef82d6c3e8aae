/* Stand-in for Google Play services' Task: one that is already complete with its result. */
package com.google.android.gms.tasks

class Task<T>(private val result: T?) {
    fun isComplete(): Boolean = true

    fun isSuccessful(): Boolean = true

    fun getResult(): T? = result

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
