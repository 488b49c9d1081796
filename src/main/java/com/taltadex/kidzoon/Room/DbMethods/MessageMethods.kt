/*
 * Wraps the message DAO calls in RxJava chains so that database work runs off the main thread.
 * Inserts run on the io pool and only print errors. Reads deliver each emitted list to a
 * MessageListeners callback on the main thread. Deletes run on the single shared scheduler. Writes
 * give the caller no completion signal; only the read's subscription goes to the caller's
 * CompositeDisposable.
 */
package com.taltadex.kidzoon.Room.DbMethods

import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.Listeners.MessageListeners
import com.taltadex.kidzoon.models.Message
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

object MessageMethods {


    /**
     * Nothing is returned or kept, so this insert cannot be cancelled and the caller cannot tell
     * when the rows are written.
     */
    fun insertMessageList(db: AppDatabase, messageList: List<Message>) {
        Observable.fromCallable {
            db.messageDao().insert(messageList)
        }
            .doOnNext { }
            .doOnComplete { }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { it.printStackTrace() })
    }

    fun insertMessage(db: AppDatabase, message: Message) {
        Observable.fromCallable {
            db.messageDao().insert(message)
        }
            .doOnNext { }
            .doOnComplete { }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { it.printStackTrace() })
    }

    fun getAllMessages(disposable: CompositeDisposable, db: AppDatabase,receiverId: Int,senderId:Int, listener: MessageListeners) {
        // receiverId and senderId go to the DAO query in that order, and each list it emits
        // reaches the listener on the main thread.
        val messagesDisposable = db.messageDao().all(receiverId,senderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // An empty result is reported as null
                    if (it.isNotEmpty()) {
                        listener.onGetAllMessages(it)
                    } else listener.onGetAllMessages(null)

                }
            )
        // Clearing or disposing the caller's container stops any further listener callbacks from
        // this query.
        disposable.add(messagesDisposable)
    }

    fun deleteAllMessage(db: AppDatabase) {
        Completable.fromAction {
            db.messageDao().delete()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.single())
            .subscribe()
    }
    /**
     * Runs on Schedulers.single(), so deletes queue behind one another but are not ordered against
     * inserts on the io pool.
     */
    fun deleteAllMessageById(db: AppDatabase,receiverId: Int,senderId:Int) {
        Completable.fromAction {
            db.messageDao().deleteMessageById(receiverId,senderId)
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.single())
            .subscribe()
    }
}
