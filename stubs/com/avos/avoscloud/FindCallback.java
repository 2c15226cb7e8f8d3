/* Stand-in for the LeanCloud SDK's FindCallback: receives the rows of a query or an error. */
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {

    public abstract void done(List<T> list, AVException e);
}
