/*
 * Plain data holder for one lesson's name, room, and start and end times.
 */
package eu.melbevia.classtime;

class Lesson {

    String name;
    String room;
    int startTime, endTime;
}
