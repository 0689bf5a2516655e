// Stand-in for the app's backend server (a server that can't be had): feedback (the app's OtherApi)
// and the web pages the app opens in H5Activity (Router.openProtocol, openGuide, openWithdrawHelp,
// openContact, openShareInfo), as plain HTML. A page that wants a button at the top right of the app's
// page screen defines getRightTitleInfo(), which H5Fragment calls when the page has loaded: it
// answers {type: 1 text link | 2 share, data: {title, pict, link, desc}}.
package server

import com.google.gson.JsonObject

/** One feedback sent from the settings (feedback/save). */
class Feedback(val uid: Long, val content: String, val contact: String?, val imgUrl: String?, val time: Long = System.currentTimeMillis())

object OtherEndpoints {

    fun register(router: Router) {
        router.post("feedback/save") { req, state -> feedback(req, state) }
        router.get("helper/protocol.html") { req, _ -> page(req, "User agreement", "<p>By using the app you agree to treat other users with respect, to keep rooms free of abuse and not to sell or buy accounts.</p>") }
        router.get("helper/guide.html") { req, _ ->
            page(req, "User guide", "<p>Open a room from the Home tab, take a mic seat to talk, and send gifts from the gift panel.</p>",
                rightTitle(1, "Contact us", "", base(req) + "helper/contact.html", ""))
        }
        router.get("helper/withdraw.html") { req, _ -> page(req, "Withdrawal help", "<p>Bind your phone and Alipay account in the wallet, then exchange diamonds for cash.</p>") }
        router.get("helper/contact.html") { req, _ -> page(req, "Contact us", "<p>Write to us through Settings → Feedback; we answer within two working days.</p>") }
        router.get("share/share_info.html") { req, _ ->
            page(req, "Invite friends", "<p>Invite friends and earn gold when they join. Your invitation code: <span id=\"code\"></span></p>" +
                "<script>document.getElementById('code').textContent = window.androidMiYinJsObj ? androidMiYinJsObj.getCurrentUid() : '';</script>",
                rightTitle(2, "Join me on the voice chat app", "", base(req) + "share/share_info.html", "Voice chat rooms with friends"))
        }
    }

    /** POST feedback/save: uid, content, contact, imgUrl, ticket. Keeps the feedback of the ticket's account. */
    private fun feedback(req: Request, state: ServerState): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val content = req.param("content")?.trim()
        if (content.isNullOrEmpty()) throw ApiException(Codes.BAD_PARAM, "缺少参数 content")
        state.feedbacks.add(Feedback(account.uid, content, req.param("contact"), req.param("imgUrl")))
        return null
    }

    /** `http://<the host the app asked>/` */
    private fun base(req: Request): String = "http://" + (req.header("host") ?: "127.0.0.1") + "/"

    private fun rightTitle(type: Int, title: String, pict: String, link: String, desc: String): String {
        val data = JsonObject().apply {
            addProperty("title", title)
            addProperty("pict", pict)
            addProperty("link", link)
            addProperty("desc", desc)
        }
        val info = JsonObject().apply {
            addProperty("type", type)
            add("data", data)
        }
        return "function getRightTitleInfo() { return $info; }"
    }

    private fun page(req: Request, title: String, body: String, script: String? = null): RawResponse {
        val html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>$title</title>\n" +
            (if (script != null) "<script>\n$script\n</script>\n" else "") +
            "</head>\n<body>\n<h1>$title</h1>\n$body\n</body>\n</html>\n"
        return RawResponse(200, "text/html;charset=UTF-8", html.toByteArray(Charsets.UTF_8))
    }
}
