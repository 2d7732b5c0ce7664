// Stand-in for Aria 3.x (not served): base of the stored task records.
package com.arialyy.aria.core.inf;

import com.arialyy.aria.orm.DbEntity;

public abstract class AbsNormalEntity extends DbEntity {
}
