/**
 * An entity that a particle unit is bound to: params[0] holds the unit id that
 * EntityManager.renderUnit draws, or -1 once the unit is released.
 */
final class Actor {

    int params[];
    int x;
    int posY;

    /**
     * Each call gives a new actor whose params are the given ids.
     */
    static Actor fromIds(int ids[]) {
        Actor actor = new Actor();
        actor.params = ids;
        return actor;
    }
}
