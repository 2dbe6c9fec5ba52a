package stubserver;

// Stand-in for the app's server (not rebuilt: no such server can be had here). One message being
// answered: the request element, the data, and the user who sent it.

final class Call
{
    final Store store;
    final Xml req;
    final String device;

    Call(Store store, Xml req, String device)
    {
        this.store = store;
        this.req = req;
        this.device = device;
    }

    /** The logged-on user: the one whose login issued the request's SessionId. Null when there is none. */
    Xml userOrNull()
    {
        return store.bySession.get(req.attr("SessionId", ""));
    }

    Xml user()
    {
        Xml user = userOrNull();
        if (user == null)
            throw new StubServer.NotLoggedOn();
        return user;
    }

    /**
     * The patient named by the request attribute, or the user's own record when there is none (or
     * attribute is null); null when the record is not one the user may see.
     */
    Xml patient(String attribute)
    {
        Xml user = user();
        String id = attribute == null ? null : req.attr(attribute);
        if (id == null)
            id = Store.ownPatientId(user);
        return Store.canSee(user, id) ? store.patient(id) : null;
    }

    /** The reply element: the request's name followed by "Reply". */
    Xml reply()
    {
        return new Xml(req.name + "Reply");
    }
}
