// Stand-in for the Paper API: a scoreboard holding teams (objectives are not used here).
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Scoreboard {
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public synchronized Team getTeam(String name) { return teams.get(name); }

    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    public synchronized Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

    /** The team an entry (a player name) is on, or null. */
    public synchronized Team getEntryTeam(String entry) {
        for (Team t : teams.values()) if (t.hasEntry(entry)) return t;
        return null;
    }

    synchronized void unregister(Team team) { teams.remove(team.getName(), team); }

    /** An entry is on at most one team: joining one leaves the other. */
    synchronized void leaveOthers(Team joined, String entry) {
        for (Team t : teams.values()) if (t != joined) t.removeEntry(entry);
    }
}
