// Backend stand-in (stubs/): the REST API that netUtils/APIInterface declares, under <base>/api/.
// Each route reads its form fields / query, runs the rules of State and answers
// {"data": ..., "message": ...} with the JSON names of the app's models.
package stubs.backend

import com.google.gson.Gson
import com.sun.net.httpserver.Headers

/** One request: path variables, form fields and query parameters, headers. */
class Call(val vars: List<String>, val params: Map<String, List<String>>, val headers: Headers, val state: State) {
    val locale: String get() = headers.getFirst("locale") ?: "en"
    val token: String? get() = headers.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
    val me: UserRec by lazy { state.authenticate(token) }
    fun str(name: String) = params[name]?.firstOrNull() ?: ""
    fun opt(name: String) = params[name]?.firstOrNull()?.takeIf { it.isNotEmpty() }
    fun int(name: String) = str(name).toIntOrNull()
    fun ints(name: String) = params[name].orEmpty().mapNotNull { it.toIntOrNull() }
    fun page() = maxOf(1, int("page") ?: 1)
    fun user(i: Int = 0) = state.user(vars[i].toIntOrNull())
    fun text(en: String, ar: String) = if (locale == "ar") ar else en
}

class Route(val method: String, val pattern: List<String>, val auth: Boolean, val handle: (Call) -> Any?)

/** A JSON object without its null members (Gson and the socket's Jackson then write the same). */
fun obj(vararg pairs: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*pairs.filter { it.second != null }.toTypedArray())

class Routes(private val state: State) {
    val routes = mutableListOf<Route>()
    private val pageSize = 20

    private fun route(method: String, path: String, auth: Boolean = true, handle: (Call) -> Any?) {
        routes += Route(method, path.split("/"), auth, handle)
    }

    /** The route for a method and path below api/, with the path's variable segments. */
    fun find(method: String, path: String): Pair<Route, List<String>>? {
        val parts = path.trim('/').split("/")
        for (r in routes) {
            if (r.method != method || r.pattern.size != parts.size) continue
            if (r.pattern.indices.all { r.pattern[it] == "{}" || r.pattern[it] == parts[it] })
                return r to r.pattern.indices.filter { r.pattern[it] == "{}" }.map { parts[it] }
        }
        return null
    }

    private fun <T> paged(items: List<T>, page: Int) = items.drop((page - 1) * pageSize).take(pageSize)

    // JSON of the app's models

    fun level(l: LevelRec, userLevel: Int) = obj("id" to l.id, "level" to l.level.toString(), "image" to l.image,
        "status" to if (l.level < userLevel) 1 else if (l.level == userLevel) 2 else 3,
        "chat_enabled" to if (l.chatEnabled) "Yes" else "No",
        "activity" to l.activity.map { obj("activity" to it.ar, "en_activity" to it.en, "type" to it.type) })

    private fun levelOf(u: UserRec) = state.levels.find { it.level == u.level }?.let { level(it, u.level) }

    fun data(u: UserRec) = obj("id" to u.id, "name" to u.name, "username" to u.username, "image" to u.image,
        "cover_image" to u.coverImage, "gender" to u.gender, "dob" to u.dob, "level" to u.level, "levels" to levelOf(u),
        "privacy" to u.privacy, "friends" to state.friendsOf(u.id).size, "is_returner" to u.isReturner,
        "unread_notification_count" to state.unreadNotifications(u.id))

    private fun status(u: UserRec) = if (state.online.containsKey(u.id)) "Online" else "Offline"

    fun friend(me: UserRec, u: UserRec) = obj("id" to u.id, "name" to u.name, "username" to u.username,
        "image" to (u.image ?: ""), "gender" to u.gender, "level" to u.level, "levels" to levelOf(u),
        "last_status" to status(u), "last_connected_at" to u.lastConnectedAt, "created_at" to u.createdAt,
        "is_friend" to if (state.areFriends(me.id, u.id)) 1 else 0)

    private fun person(u: UserRec, createdAt: String? = null) = obj("id" to u.id, "name" to u.name,
        "image" to (u.image ?: ""), "gender" to u.gender, "level" to u.level, "created_at" to createdAt)

    fun media(m: MediaRec) = obj("directory" to m.directory, "filename" to m.filename, "extension" to m.extension,
        "mime_type" to m.mimeType, "size" to m.size, "duration" to m.duration, "thumb" to m.thumb,
        "is_image" to flag(m.type == "image"), "is_video" to flag(m.type == "video"),
        "is_gif" to flag(m.type == "gif"), "is_youtube" to flag(m.type == "youtube"))

    private fun flag(b: Boolean) = if (b) 1 else 0
    private fun ids(list: List<Int>) = if (list.isEmpty()) null else list.joinToString(",", "[", "]")

    fun post(me: UserRec, p: PostRec, withComments: Boolean = false): Map<String, Any?> {
        val u = state.user(p.userId)
        val o = p.sharedFrom
        val ou = o?.let { state.users[it.userId] }
        return obj("id" to p.id, "user_id" to p.userId, "message" to p.message, "privacy" to p.privacy,
            "created_at" to p.createdAt, "local_id" to p.localId, "posted_by" to u.name,
            "posted_by_image" to (u.image ?: ""), "posted_by_gender" to u.gender, "media" to p.media.map(::media),
            "is_image" to flag(p.media.any { it.type == "image" }), "is_video" to flag(p.media.any { it.type == "video" }),
            "is_gif" to flag(p.media.any { it.type == "gif" }), "is_youtube" to flag(p.media.any { it.type == "youtube" }),
            "is_hashtag" to flag(p.message.contains("#")), "likes" to p.likes.size, "like_data" to ids(p.likes),
            "comments" to state.commentsOf(p.id, null).size, "shares" to p.shares, "report_data" to ids(p.reports),
            "is_following" to flag(state.follows(me.id, p.userId)), "is_friend" to flag(state.areFriends(me.id, p.userId)),
            "is_shared" to flag(o != null), "original_user_id" to o?.userId, "original_posted_by" to ou?.name,
            "original_posted_by_image" to ou?.let { it.image ?: "" }, "original_message" to o?.message,
            "original_created_at" to o?.createdAt, "original_privacy" to o?.privacy,
            "commentData" to if (withComments) state.commentsOf(p.id, null).takeLast(5).map { comment(it) } else null)
    }

    fun comment(c: CommentRec): Map<String, Any?> {
        val u = state.user(c.userId)
        val replies = state.commentsOf(c.postId, c.id)
        val m = c.media
        return obj("id" to c.id, "user_id" to c.userId, "name" to u.name, "image" to (u.image ?: ""), "gender" to u.gender,
            "level" to u.level, "last_status" to status(u), "last_connected_at" to u.lastConnectedAt,
            "message" to c.message, "media" to m?.let(::media), "is_image" to flag(m?.type == "image"),
            "is_video" to flag(m?.type == "video"), "is_gif" to flag(m?.type == "gif"),
            "is_youtube" to flag(m?.type == "youtube"), "is_hashtag" to flag(c.message.contains("#")),
            "likes" to c.likes.size, "like_data" to ids(c.likes), "local_id" to c.localId, "created_at" to c.createdAt,
            "comments" to replies.size, "reply" to replies.lastOrNull()?.let { comment(it) },
            "post_comments" to if (c.parentId == null) state.commentsOf(c.postId, null).size
                else state.commentsOf(c.postId, c.parentId).size)
    }

    fun message(m: MessageRec) = obj("id" to m.id, "sender_id" to m.senderId, "receiver_id" to m.receiverId,
        "message" to m.message, "media_type" to m.mediaType, "directory" to m.directory, "filename" to m.filename,
        "extension" to m.extension, "mime_type" to m.mimeType, "duration" to m.duration,
        "original_filename" to m.originalFilename, "size" to m.size, "read_at" to m.readAt,
        "delivered_at" to m.createdAt, "created_at" to m.createdAt, "local_id" to m.localId)

    private fun notification(n: NotificationRec): Map<String, Any?> {
        val u = state.users[n.fromUserId]
        return obj("id" to n.id, "it_is_read" to flag(n.readAt != null), "read_at" to n.readAt, "notify_type" to n.type,
            "title" to u?.name, "en_title" to u?.name, "description" to "${u?.name} ${n.ar}",
            "en_description" to "${u?.name} ${n.en}", "attribute" to n.attribute, "value" to n.value,
            "created_at" to n.createdAt, "updated_at" to n.createdAt, "from_user_id" to n.fromUserId,
            "from_id" to n.fromUserId, "name" to u?.name, "image" to (u?.image ?: ""), "gender" to u?.gender)
    }

    /** The data of the push message of a notification or chat message: its JSON as "extraData". */
    fun push(rec: Any): Map<String, String> = mapOf("extraData" to Gson().toJson(if (rec is MessageRec) state.user(rec.senderId).let {
        obj("notify_type" to "chat", "title" to it.name, "message" to rec.message, "to_id" to rec.receiverId,
            "chatHistory" to obj("sender_id" to it.id, "sender_name" to it.name, "sender_image" to (it.image ?: ""),
                "message" to rec.message, "media_type" to rec.mediaType, "filename" to rec.filename))
    } else notification(rec as NotificationRec)))

    private fun tokenAnswer(t: TokenRec) = obj("access_token" to t.token, "token_type" to "bearer",
        "expires_in" to state.tokenTtlSeconds.toString(), "expires_unit" to "seconds")

    private fun mediaParams(c: Call, prefix: String): MediaRec? {
        val name = c.opt("${prefix}_filename") ?: return null
        return MediaRec(prefix, c.opt("${prefix}_directory") ?: "uploads/media/$prefix", name,
            c.str("${prefix}_extension"), c.str("${prefix}_mime_type"), c.str("${prefix}_size"), c.str("${prefix}_duration"))
    }

    private fun commentMedia(c: Call) = mediaParams(c, "image") ?: mediaParams(c, "video")
        ?: c.opt("gif_url")?.let { MediaRec("gif", it) } ?: c.opt("youtube_url")?.let { MediaRec("youtube", it) }

    /** image[i][...], video[i][...], gif[i][url], youtube[i][url] of a new post, in display_order. */
    private fun postMedia(c: Call): List<MediaRec> {
        val rx = Regex("(image|video|gif|youtube)\\[(\\d+)]\\[(\\w+)]")
        val groups = linkedMapOf<String, MutableMap<String, String>>()
        for ((k, v) in c.params) rx.matchEntire(k)?.let {
            groups.getOrPut(it.groupValues[1] + ":" + it.groupValues[2]) { mutableMapOf() }[it.groupValues[3]] = v.first()
        }
        return groups.map { (k, f) ->
            val type = k.substringBefore(":")
            if (type == "image" || type == "video") {
                if (f["filename"].isNullOrBlank()) fail(type, "The file is missing.", "الملف مفقود.")
                MediaRec(type, f["directory"] ?: "uploads/media/$type", f["filename"]!!, f["extension"] ?: "",
                    f["mime_type"] ?: "", f["size"] ?: "", f["duration"] ?: "", f["thumb"] ?: "",
                    f["display_order"]?.toIntOrNull() ?: 0)
            } else MediaRec(type, f["url"] ?: fail(type, "The link is missing.", "الرابط مفقود."),
                order = f["display_order"]?.toIntOrNull() ?: 0)
        }
    }

    private fun friendList(c: Call, ids: List<Int>): Map<String, Any?> {
        val q = c.str("query").trim()
        val found = ids.map { state.user(it) }
            .filter { !state.blocked(c.me.id, it.id) && (q.isEmpty() || it.name.orEmpty().contains(q, true) || it.username.orEmpty().contains(q, true)) }
            .sortedBy { it.name.orEmpty().lowercase() }
        return obj("data" to paged(found, c.page()).map { friend(c.me, it) }, "total" to found.size)
    }

    private fun requestList(list: List<RequestRec>, page: Int) =
        paged(list.sortedByDescending { it.createdAt }, page).map { person(state.user(it.fromId), it.createdAt) }

    init {
        // account
        route("GET", "countries", auth = false) { _ ->
            state.countries.map { obj("id" to it.id, "name" to it.name, "en_name" to it.enName, "dial_code" to it.dialCode, "flag" to it.flag) }
        }
        route("POST", "login", auth = false) { c ->
            val otp = state.login(c.str("dial_code").trim(), c.str("mobile").trim())
            obj("id" to otp.id, "token" to otp.token)
        }
        route("POST", "login/verify", auth = false) { c ->
            val (u, t) = state.verifyOtp(c.int("id") ?: 0, c.str("token"), c.str("otp").trim())
            obj("data" to data(u), "access_token" to t.token, "token_type" to "bearer", "expires_in" to state.tokenTtlSeconds.toString())
        }
        route("POST", "token/refresh", auth = false) { c -> tokenAnswer(state.refresh(c.token)) }
        route("POST", "logout") { c -> state.logout(c.token); null }
        route("POST", "device-token") { c -> c.me.deviceToken = c.opt("token"); null }
        route("GET", "settings", auth = false) { c ->
            val u = c.token?.let { runCatching { state.authenticate(it) }.getOrNull() }
            obj("androidVersion" to state.androidVersion, "iOSVersion" to state.iOSVersion,
                "count" to (u?.let { state.unreadNotifications(it.id) } ?: 0))
        }
        // The credentials are fixed placeholder strings and AWS_URL points at this server, so the
        // app's S3-style uploads come back to Backend, which checks no signature, unlike S3.
        route("GET", "settings/aws") { _ ->
            obj("AWS_ACCESS_KEY_ID" to "local", "AWS_BUCKET" to "kidzoon", "AWS_DEFAULT_REGION" to "local",
                "AWS_SECRET_ACCESS_KEY" to "local", "AWS_URL" to state.filesBase)
        }
        route("POST", "profile/gender") { c ->
            val g = c.str("gender")
            if (g != "male" && g != "female") fail("gender", "Please choose boy or girl.", "يرجى اختيار ولد أو بنت.")
            c.me.gender = g; data(c.me)
        }
        route("POST", "profile/name") { c ->
            val name = c.str("name").trim()
            if (name.isEmpty()) fail("name", "The name field is required.", "حقل الاسم مطلوب.")
            val dob = c.str("dob").trim()
            if (!dob.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) fail("dob", "The date of birth is invalid.", "تاريخ الميلاد غير صحيح.")
            c.me.name = name; c.me.dob = dob; data(c.me)
        }
        route("POST", "profile/setup") { c ->
            c.opt("username")?.let { state.checkUsername(c.me, it); c.me.username = it.trim() }
            c.me.image = c.opt("image") ?: c.me.image; c.me.isReturner = 1
            data(c.me)
        }
        route("GET", "profile/username") { c -> state.checkUsername(c.me, c.str("username")); null }
        route("POST", "profile/username") { c -> state.checkUsername(c.me, c.str("username")); c.me.username = c.str("username").trim(); null }
        route("POST", "profile/privacy") { c ->
            val p = c.str("privacy")
            if (p !in listOf("public", "friends", "only_me")) fail("privacy", "The selected privacy is invalid.", "الخصوصية المختارة غير صحيحة.")
            c.me.privacy = p; data(c.me)
        }
        route("POST", "profile/password") { c ->
            if ((c.me.password ?: "") != c.str("old_password")) fail("old_password", "The old password is wrong.", "كلمة المرور القديمة غير صحيحة.")
            if (c.str("new_password").length < 6) fail("new_password", "The new password needs at least 6 characters.", "تحتاج كلمة المرور الجديدة إلى 6 أحرف على الأقل.")
            c.me.password = c.str("new_password"); null
        }
        route("GET", "notification-settings") { c ->
            state.notificationTypes.map { obj("settingName" to it, "enabled" to flag(it !in c.me.notificationsOff)) }
        }
        route("POST", "notification-settings") { c ->
            val name = c.str("setting_name")
            if (name !in state.notificationTypes) fail("setting_name", "The selected setting is invalid.", "الإعداد المختار غير صحيح.")
            if (c.int("enabled") == 1) c.me.notificationsOff -= name else c.me.notificationsOff += name
            null
        }
        route("GET", "levels") { c -> state.levels.map { level(it, c.me.level) } }

        // people
        route("GET", "users") { c ->
            val q = c.str("query").trim()
            val found = state.users.values.filter {
                it.id != c.me.id && it.name != null && !state.blocked(c.me.id, it.id) &&
                    (it.name.orEmpty().contains(q, true) || it.username.orEmpty().contains(q, true))
            }.sortedBy { it.name.orEmpty().lowercase() }
            obj("data" to paged(found, c.page()).map { friend(c.me, it) }, "total" to found.size)
        }
        route("GET", "users/{}") { c ->
            val u = c.user()
            if (state.blocked(c.me.id, u.id)) fail("user_id", "This user is not available.", "هذا المستخدم غير متاح.")
            obj("id" to u.id, "name" to u.name, "username" to (u.username ?: ""), "image" to (u.image ?: ""),
                "cover_image" to u.coverImage, "gender" to u.gender, "level" to u.level, "created_at" to u.createdAt,
                "friends" to state.friendsOf(u.id).size, "followers" to state.followersOf(u.id).size,
                "following" to state.followingOf(u.id).size, "last_status" to status(u), "last_connected_at" to u.lastConnectedAt,
                "is_following" to flag(state.follows(c.me.id, u.id) || state.followRequests.any { it.fromId == c.me.id && it.toId == u.id }),
                "is_friend" to flag(state.areFriends(c.me.id, u.id)), "is_invited" to flag(state.invited(c.me.id, u.id)),
                "is_invitation_received" to flag(state.invited(u.id, c.me.id)))
        }
        route("GET", "users/{}/friends") { c -> friendList(c, state.friendsOf(c.user().id)) }
        route("GET", "users/{}/followers") { c -> friendList(c, state.followersOf(c.user().id)) }
        route("GET", "users/{}/following") { c -> friendList(c, state.followingOf(c.user().id)) }
        route("GET", "users/{}/posts") { c ->
            val u = c.user()
            val list = state.posts.values.filter { it.userId == u.id && state.canSee(c.me.id, it) }
            state.page(list, { it.createdAt }, c.opt("created_at"), c.str("order_by"), 10).reversed().map { post(c.me, it) }
        }
        route("GET", "users/{}/media") { c ->
            val u = c.user()
            val list = state.posts.values.filter { it.userId == u.id && it.sharedFrom == null && state.canSee(c.me.id, it) }
                .sortedByDescending { it.createdAt }.flatMap { p -> p.media.filter { it.type == c.str("type") } }
            paged(list, c.page()).map(::media)
        }
        route("POST", "users/{}/follow") { c -> state.follow(c.me, c.user()); null }
        route("DELETE", "users/{}/follow") { c -> state.unfollow(c.me, c.user()); null }
        route("DELETE", "users/{}/friend") { c -> state.unfriend(c.me, c.user()); null }
        route("POST", "users/{}/friend-request") { c -> state.sendRequest(c.me, c.user()); null }
        route("DELETE", "users/{}/friend-request") { c -> state.cancelRequest(c.me, c.user()); null }
        route("POST", "users/{}/friend-request/accept") { c -> state.acceptRequest(c.me, c.user()); null }
        route("POST", "users/{}/friend-request/reject") { c -> state.acceptRequest(c.me, c.user(), accept = false); null }
        route("GET", "friend-requests") { c ->
            val list = state.friendRequests.filter { it.toId == c.me.id }
            obj("data" to requestList(list, c.page()), "total" to list.size)
        }
        route("GET", "follow-requests") { c -> requestList(state.followRequests.filter { it.toId == c.me.id }, c.page()) }
        route("POST", "follow-requests/{}/accept") { c -> state.answerFollowRequest(c.me, c.user().id, true); null }
        route("POST", "follow-requests/{}/reject") { c -> state.answerFollowRequest(c.me, c.user().id, false); null }
        route("POST", "users/{}/block") { c -> state.block(c.me, c.user(), c.int("report_id"), c.str("remarks").trim()); null }
        route("DELETE", "users/{}/block") { c -> state.unblock(c.me, c.vars[0].toIntOrNull() ?: 0); null }
        route("GET", "blocks") { c ->
            state.blocks.filter { it.userId == c.me.id }.map { b ->
                val u = state.user(b.blockedId)
                val r = state.reasons.find { it.id == b.reportId }
                obj("blocked_user_id" to u.id, "created_at" to b.createdAt, "name" to (u.name ?: ""), "gender" to (u.gender ?: ""),
                    "image" to (u.image ?: ""), "level" to u.level, "last_status" to status(u), "last_connected_at" to u.lastConnectedAt,
                    "remarks" to b.remarks, "report_list" to (r?.let { c.text(it.en, it.ar) } ?: ""))
            }
        }
        route("GET", "reports") { _ ->
            state.reasons.map { obj("id" to it.id, "report_list" to it.ar, "en_report_list" to it.en, "show_remarks" to if (it.showRemarks) "Yes" else "No") }
        }

        // posts
        route("GET", "posts") { c ->
            state.page(state.feed(c.me, c.str("hash_tag")), { it.createdAt }, c.opt("created_at"), c.str("order_by"), 10)
                .reversed().map { post(c.me, it) }
        }
        route("POST", "posts") { c ->
            post(c.me, state.createPost(c.me, c.str("privacy"), c.ints("friends_except[]"), c.ints("specific_friends[]"),
                c.str("message"), postMedia(c), c.str("local_id")))
        }
        route("POST", "posts/{}/share") { c ->
            post(c.me, state.share(c.me, state.visiblePost(c.me, c.vars[0]), c.str("privacy"), c.ints("friends_except[]"),
                c.ints("specific_friends[]"), c.str("message"), c.str("local_id")))
        }
        route("PUT", "posts/{}") { c ->
            val p = state.visiblePost(c.me, c.vars[0])
            if (p.userId != c.me.id) fail("post_id", "You can only change your own posts.", "يمكنك تعديل منشوراتك فقط.")
            if (c.str("message").isBlank() && p.media.isEmpty() && p.sharedFrom == null) fail("message", "Write something or add media.", "اكتب شيئا أو أضف وسائط.")
            p.message = c.str("message"); null
        }
        route("GET", "posts/{}") { c -> post(c.me, state.visiblePost(c.me, c.vars[0]), withComments = true) }
        route("DELETE", "posts/{}") { c -> state.deletePost(c.me, state.visiblePost(c.me, c.vars[0])); null }
        route("POST", "posts/{}/like") { c -> state.visiblePost(c.me, c.vars[0]).also { state.like(c.me, it, true) }.let { post(c.me, it) } }
        route("DELETE", "posts/{}/like") { c -> state.visiblePost(c.me, c.vars[0]).also { state.like(c.me, it, false) }.let { post(c.me, it) } }
        route("GET", "posts/{}/likes") { c ->
            state.visiblePost(c.me, c.vars[0]).likes.mapNotNull { state.users[it] }.filter { !state.blocked(c.me.id, it.id) }.map { friend(c.me, it) }
        }
        route("GET", "posts/{}/users") { c ->
            val p = state.visiblePost(c.me, c.vars[0])
            val ids = when (p.privacy) { "friends_except" -> p.except; "specific_friends" -> p.specific; else -> emptyList() }
            ids.mapNotNull { state.users[it] }.map { person(it) }
        }
        route("POST", "posts/{}/report") { c ->
            val p = state.visiblePost(c.me, c.vars[0])
            state.report(c.me, p, c.int("report_id") ?: 0, c.str("remarks").trim())
            obj("post_id" to p.id, "reports" to p.reports.size)
        }
        route("POST", "posts/{}/comments") { c ->
            val p = state.visiblePost(c.me, c.vars[0])
            comment(state.comment(c.me, p, null, c.str("message"), commentMedia(c), c.str("local_id")))
        }
        route("GET", "comments") { c ->
            val p = state.visiblePost(c.me, c.opt("post_id"))
            state.page(state.commentsOf(p.id, null), { it.createdAt }, c.opt("created_at"), c.str("order_by"), 10).map { comment(it) }
        }
        route("POST", "posts/{}/comments/{}/like") { c -> likeComment(c, true) }
        route("DELETE", "posts/{}/comments/{}/like") { c -> likeComment(c, false) }
        route("POST", "posts/{}/comments/{}/replies") { c ->
            val p = state.visiblePost(c.me, c.vars[0])
            val parent = state.postComment(p, c.vars[1])
            comment(state.comment(c.me, p, parent, c.str("message"), commentMedia(c), c.str("local_id")))
        }
        route("GET", "replies") { c ->
            val p = state.visiblePost(c.me, c.opt("post_id"))
            val parent = state.postComment(p, c.opt("comment_id"))
            state.page(state.commentsOf(p.id, parent.id), { it.createdAt }, c.opt("created_at"), c.str("order_by"), pageSize).map { comment(it) }
        }

        // chat
        route("GET", "chats") { c ->
            state.friendsOf(c.me.id).map { state.user(it) }.map { u ->
                val conversation = state.conversation(c.me.id, u.id)
                val last = conversation.lastOrNull()
                val since = last?.createdAt ?: state.friends[minOf(c.me.id, u.id) to maxOf(c.me.id, u.id)]
                friend(c.me, u) + obj("lastMessage" to last?.let(::message), "created_at" to since,
                    "unreadCount" to conversation.count { it.receiverId == c.me.id && it.readAt == null },
                    "iBlocked" to flag(state.iBlocked(c.me.id, u.id)),
                    "chat_enabled" to if (state.levels.find { it.level == u.level }?.chatEnabled == true) "Yes" else "No")
            }.sortedByDescending { it["created_at"] as String }
        }
        route("GET", "chats/{}/messages") { c ->
            val friend = c.user()
            state.page(state.conversation(c.me.id, friend.id), { it.createdAt }, c.opt("created_at"), c.str("order_by"), pageSize).map(::message)
        }
        route("POST", "chats/{}/messages") { c ->
            val to = c.user()
            val m = state.send(c.me, to, c.str("message"), c.opt("media_type"), c.opt("directory"), c.opt("filename"),
                c.opt("extension"), c.opt("mime_type"), c.opt("duration"), c.opt("original_filename"), c.opt("size"), c.str("local_id"))
            val json = message(m)
            state.emit(to.id, "newMessage", json)
            state.emit(c.me.id, "newMessage", json)
            json
        }
        route("POST", "messages/{}/read") { c -> state.read(c.me, c.vars[0].toIntOrNull()); null }
        route("POST", "chats/{}/read") { c -> state.readAll(c.me, c.user().id); null }

        // notifications: a listed notification counts as read from then on
        route("GET", "notifications") { c ->
            val mine = state.notifications.values.filter { it.toUserId == c.me.id }
            val list = state.page(mine, { it.createdAt }, c.opt("created_at"), c.str("order_by"), pageSize).reversed()
            val json = list.map { notification(it) }
            val now = state.now()
            list.filter { it.readAt == null }.forEach { it.readAt = now }
            json
        }
        route("DELETE", "notifications/{}") { c ->
            val n = state.notifications[c.vars[0].toIntOrNull()]
            if (n == null || n.toUserId != c.me.id) fail("id", "This notification does not exist.", "هذا الإشعار غير موجود.")
            state.notifications.remove(n.id); null
        }
    }

    private fun likeComment(c: Call, like: Boolean): Map<String, Any?> {
        val p = state.visiblePost(c.me, c.vars[0])
        val comment = state.comments[c.vars[1].toIntOrNull()]?.takeIf { it.postId == p.id }
            ?: fail("comment_id", "This comment is no longer available.", "هذا التعليق لم يعد متاحا.")
        state.likeComment(c.me, p, comment, like)
        return obj("post_comment_id" to comment.id, "likes" to comment.likes.size)
    }
}
