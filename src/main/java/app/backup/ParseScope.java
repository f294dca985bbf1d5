/*
 * Base for parser scopes that hold a type code and an element count. getSafeCount reports any
 * negative count as 0, and typeName returns "?" for any unknown code.
 */
package app.backup;

public abstract class ParseScope {
		
		protected int count;
		// 0 = root, 1 = array, 2 = object
		protected int type;
		
		protected ParseScope() {}
		
		public final boolean isArray() {
			return type == 1;
		}
		
		public final boolean isRoot() {
			return type == 0;
		}
		
		public final boolean isObject() {
			return type == 2;
		}
		
		public final String typeName() {
			switch(type) {
			case 0:
				return "ROOT";
			case 1:
				return "ARRAY";
			case 2:
				return "OBJECT";
			default:
				return "?";
			}
		}
		
		public final int getSafeCount() {
			return count < 0 ? 0 : count;
		}
				
}
